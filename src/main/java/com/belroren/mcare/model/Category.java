/*
 * CodeValue whose type is fixed to HSISSCAT; it is built only from explicit values, not from a
 * cursor.
 */
package com.belroren.mcare.model;

public class Category extends CodeValue {

    public static final String[] COLUMNS = {
            "Category._id",
            "Category.kco",
            "Category.cta_code",
            "Category.cta_desc",
            "Category.dormant"
    };

    public Category(long id, int kco, String code, String description, boolean dormant) {
        super(id, kco, "HSISSCAT", code, description, dormant);
    }
}

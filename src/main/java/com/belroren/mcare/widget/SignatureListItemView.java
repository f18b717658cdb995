/*
 * Card listing one signature: the constructor inflates the layout and caches the role and name
 * fields, and setSignature fills them from a Signature.
 */
package com.belroren.mcare.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.forms.util.MobileFormsUtils;

import com.belroren.mcare.R;
import com.belroren.mcare.model.Signature;

public class SignatureListItemView extends FrameLayout {

    public final TextView role;
    public final TextView name;

    public SignatureListItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.signature_list_card, this, true);

        role = (TextView) MobileFormsUtils.requireView(this, R.id.role);
        name = (TextView) MobileFormsUtils.requireView(this, R.id.name);
    }

    public void setSignature(Signature signature) {
        // The signature is kept as the view's tag so list click handling can recover it from the
        // card.
        setTag(signature);
        role.setText(signature.mContactRole);;
        name.setText(signature.name);
    }
}

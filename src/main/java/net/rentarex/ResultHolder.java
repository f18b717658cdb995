package net.rentarex;

import i.z;

/**
 * The value field is public and mutable, so it can be replaced after construction.
 */
public class ResultHolder
{
    public z value;

    public ResultHolder(z value)
    {
        this.value = value;
    }
}

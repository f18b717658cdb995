/*
 * Mutable holder for one OkHttp Response, which can be replaced after construction.
 */
package net.rentarex;

import okhttp3.Response;

public class ResultHolder
{
    public Response value;

    public ResultHolder(Response value)
    {
        this.value = value;
    }
}

package net.rentarex;

import i.d0.f.f_2;
import i.s;
import i.w;
import i.z;

import java.io.IOException;

public class UserAgentInterceptor implements s
{
    public final String userAgent;

    public UserAgentInterceptor(String userAgent)
    {
        this.userAgent = userAgent;
    }

    @Override
    public z a(s.a_2 chain) throws IOException
    {
        f_2 realChain = (f_2) chain;
        w originalRequest = realChain.f;
        // The request is rebuilt from the original and the configured User-Agent is added.
        w.a_2 requestBuilder = new w.a_2(originalRequest);
        requestBuilder.b("User-Agent", userAgent);
        w newRequest = requestBuilder.a();
        // The chain's other fields are passed through as they were.
        return realChain.b(newRequest, realChain.b, realChain.c_4, realChain.d);
    }
}

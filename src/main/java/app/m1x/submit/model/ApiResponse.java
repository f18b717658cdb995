package app.m1x.submit.model;

import app.m1x.submit.api.ApiException;
import app.m1x.submit.model.coins.CoinsInfo;
import app.m1x.submit.model.message.ApiResponseData;

/**
 * The cached outcome of one transaction: the reply header and, for pass-through calls, the
 * unwrapped Coins header.
 */
public class ApiResponse {

    public final ApiResponseData data;
    public final CoinsInfo coinsInfo;

    public ApiResponse(ApiResponseData data) {
        this(data, null);
    }

    public ApiResponse(ApiResponseData data, CoinsInfo coinsInfo) {
        this.data = data;
        this.coinsInfo = coinsInfo;
    }

    /**
     * A failed Coins result reports its own exception; otherwise the server's one (null on
     * success).
     */
    public ApiException getException() {
        if (coinsInfo != null && !coinsInfo.success) {
            return coinsInfo.exception;
        }
        return data.exception;
    }

    /**
     * A failure made by the client library itself.
     */
    public static ApiResponse error(String requestId, int code, String message, String thrownAt) {
        final ApiException exception = new ApiException(code, message, thrownAt, "Client Library");
        return new ApiResponse(new ApiResponseData(false, exception, null, requestId));
    }
}

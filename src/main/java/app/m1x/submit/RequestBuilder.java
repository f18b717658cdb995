package app.m1x.submit;

import android.text.TextUtils;
import android.util.ArrayMap;

import app.m1x.submit.api.body.JsonBody;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fields are public and nothing is checked until build().
 */
public final class RequestBuilder {
	public String transactionId;
	public String serviceName;
	public String operation;
	public JsonBody body;
	public int uploadType = -1;
	public List<String> filePaths = new ArrayList<>();
	public boolean useAltHost;
	/**
	 * Requests default to type 2 unless set otherwise.
	 */
	public int requestType = 2;
	public String fileId;
	public String fileExtension;
	public boolean deferred = false;
	public boolean passThrough = false;
	public boolean stream = false;
	public boolean allowRetry = false;
	public String deferredTag;

	public int startByte = 0;

	public Map<String, String> headers = new ArrayMap<>();

	public RequestBuilder() {
	}

	/**
	 * Create a new submit request builder.
	 *
	 * @param transactionId ID used to track this request though the lifetime of the application
	 * @param serviceName   The name of the M1x Mobile service to send the request to
	 * @param operation     The name of the operation to execute
	 */
	public RequestBuilder(String transactionId, String serviceName, String operation) {

		this.transactionId = transactionId;
		this.serviceName = serviceName;
		this.operation = operation;
	}


	/**
	 * Add a json request body to this request.
	 *
	 * @param jsonObject The json body for this request.
	 * @return Current request builder.
	 */
	public RequestBuilder withBody(JSONObject jsonObject) {

		this.body = new JsonBody(jsonObject.toString());
		return this;
	}

	/**
	 * Build the completed submit request.
	 * @return The mobile service request
	 */
	public ApiResponseBody build() {
		// Type 260 needs at least one file path, fileId and fileExtension, but no body.
		if (requestType == 260) {
			if (filePaths.isEmpty() || fileId == null || fileExtension == null) {
				throw new IllegalStateException("filePath, fileExtension, or fileId  are not set");
			}
		} else if (requestType == 264) {
			if (fileId == null || fileExtension == null) {
				throw new IllegalStateException("fileId and fileExtension are not set");
			}
			// Type 264 refuses upload types 2 and 3, the multi-file types.
			if (uploadType == 2 || uploadType == 3) {
				throw new IllegalStateException("Multi type not supported");
			}
		}

		boolean bodyNotRequired = requestType == 260 || requestType == 264;
		// Every type except 260 and 264 needs a body.
		if (transactionId == null || serviceName == null || operation == null || (!bodyNotRequired && body == null)) {
			throw new IllegalStateException("Transaction id, service name, operation, or request body are not set");
		}

		// Any uploadType other than -1 needs at least one file path.
		if (uploadType != -1 && filePaths.isEmpty()) {
			throw new IllegalStateException("File path(s) are not set");
		}

		if (passThrough && stream) {
			throw new IllegalStateException("PassThrough and stream is not supported");
		}

		// A deferredTag is allowed only on deferred requests.
		if (!deferred && deferredTag != null) {
			throw new IllegalStateException("Deferred tag is defined but the request is not deferred");
		}

		JsonBody jsonBody = body;

		Map<String, String> newHeaders = new ArrayMap<>();
		// Copied so build() never changes the caller's map and repeated builds don't carry over
		// added headers.
		newHeaders.putAll(headers);

		if (requestType == 260) {
			if (jsonBody == null) {
				// Type 260 falls back to a placeholder body only when none was set.
				jsonBody = new JsonBody("<?>");
			}
			newHeaders.put("startByte", String.valueOf(startByte));
			newHeaders.put("fileId", String.valueOf(fileId));
			newHeaders.put("fileExtension", String.valueOf(fileExtension));
		}

		if (requestType == 264) {
			// Type 264 always replaces any body given through withBody with an empty one.
			jsonBody = new JsonBody("");
			newHeaders.put("startByte", String.valueOf(startByte));
			// For 264, fileId is sent as fileName and fileExtension as fileType.
			newHeaders.put("fileName", String.valueOf(fileId));
			newHeaders.put("fileType", fileExtension);
		}

		// upload types 2 and 3 send several files, joined into one path list
		String filePaths = null;
		if (!this.filePaths.isEmpty()) {
			// For types 2 and 3, paths "a" and "b" become "a:b" with Android's ':' separator.
			// Other types send only the first path.
			filePaths = (uploadType != 2 && uploadType != 3)
					? this.filePaths.get(0)
					: TextUtils.join(File.pathSeparator, this.filePaths);
		}

		// Arguments are positional, so the nulls and false must stay in their places.
		return WebServiceConsumer.dispatchRequest(
				transactionId,
				serviceName,
				null, // userName
				null, // userSession
				operation,
				null, // context
				jsonBody,
				uploadType,
				filePaths,
				useAltHost,
				requestType,
				deferred,
				deferredTag,
				false,
				passThrough,
				stream,
				allowRetry,
				newHeaders);
	}
}

/*
 * Builds a two-request document upload from fields set on UploadRequestBuilder. upload() checks
 * the required fields and makes a fresh file ID. It then builds a deferred streaming request that
 * sends the file at filePath, followed by a deferred SubmitFile request whose JSON body carries
 * the same ID and the document metadata. Both requests use the client's name as transaction ID and
 * remoteKey as deferred tag. toFieldArray turns the keys map into the body's field/value array.
 */
package app.support;

import app.m1x.submit.Identifiable;
import app.m1x.submit.RequestBuilder;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadHelper
{
	public static class UploadRequestBuilder
	{
		/**
		 * Required: upload() throws IllegalStateException while this is null.
		 */
		public Integer kco;

		public String originalFilename;

		public String fileExtension;

		public String filePath;

		public String category;

		public String description;

		public String group;

		public int linkType = 0;

		/**
		 * Defaults to an empty map, so the body's "keys" entry becomes an empty array unless keys
		 * are assigned.
		 */
		public Map< String, String > keys = Collections.emptyMap();

		/**
		 * Only sets useAltHost on the streaming request; the SubmitFile request does not read it.
		 */
		public boolean isPrivate = false;

		/**
		 * Becomes allowRetry on the SubmitFile request only.
		 */
		public boolean isSubmit = true;

		/**
		 * Not checked, so both requests may carry a null deferred tag.
		 */
		public String remoteKey;

		public Identifiable client;

		public UploadRequestBuilder( Identifiable client )
		{
			AppUtilsKt.checkNotNull( client );

			this.client = client;
		}

		/**
		 * Fields are checked in order (kco, then the three file fields, then category, description
		 * and group), and the first null one raises IllegalStateException before any request is
		 * built.
		 */
		public String upload()
		{
			if( kco == null )
				throw new IllegalStateException( "Kco was not set" );

			if( originalFilename == null || fileExtension == null || filePath == null )
				throw new IllegalStateException( "Document was not set" );

			if( category == null )
				throw new IllegalStateException( "Document category not set" );

			if( description == null )
				throw new IllegalStateException( "Document description not set" );

			if( group == null )
				throw new IllegalStateException( "Document group not set" );

			// A random UUID without its four dashes gives 32 hex characters; the same value goes
			// into the streaming request's fileId and the body's "fileID", which ties the two
			// requests together.
			String fileId = UUID.randomUUID().toString().replace( "-", "" );

			JSONObject body = new JSONObject();
			try
			{
				body.put( "linkType", linkType );
				body.put( "kco", kco );
				body.put( "fileID", fileId );
				body.put( "category", category );
				body.put( "description", description );
				body.put( "group", group );
				body.put( "fileExtension", fileExtension );
				body.put( "originalFilename", originalFilename );
				body.put( "keys", toFieldArray( keys ) );
			}
			catch( JSONException e )
			{
				throw new RuntimeException( "Failed to create request" );
			}

			String uploadName = client.getName();
			RequestBuilder uploadRequest = new RequestBuilder();
			uploadRequest.transactionId = uploadName;
			uploadRequest.requestType = 260;
			uploadRequest.serviceName = "M1xDocuments";
			uploadRequest.operation = "Streaming/UploadFile";
			uploadRequest.uploadType = 1;
			uploadRequest.fileId = fileId;
			uploadRequest.deferred = true;
			uploadRequest.deferredTag = remoteKey;
			uploadRequest.fileExtension = fileExtension;
			if( filePath == null )
				throw new IllegalArgumentException( "filePath can be null" );
			// Cleared first so the streaming request carries exactly this one file path.
			uploadRequest.filePaths.clear();
			uploadRequest.filePaths.add( filePath );
			uploadRequest.useAltHost = isPrivate;
			uploadRequest.build();

			String transactionId = client.getName();
			RequestBuilder submitRequest = new RequestBuilder();
			submitRequest.transactionId = transactionId;
			submitRequest.requestType = 1;
			submitRequest.serviceName = "M1xDocuments";
			submitRequest.operation = "SubmitFile";
			submitRequest.withBody( body );
			submitRequest.deferred = true;
			submitRequest.deferredTag = remoteKey;
			submitRequest.allowRetry = isSubmit;
			submitRequest.build();

			// The value returned is the client name that both requests used as their transaction
			// ID.
			return transactionId;
		}
	}

	/**
	 * Each map entry becomes one object, so {a=1} turns into [{"field":"a","value":"1"}]. The
	 * order follows the map's iteration order, and an empty map gives an empty array.
	 */
	public static JSONArray toFieldArray( Map< String, String > map ) throws JSONException
	{
		JSONArray array = new JSONArray();
		for( Map.Entry< String, String > fields : map.entrySet() )
		{
			JSONObject object = new JSONObject();
			object.put( "field", fields.getKey() );
			object.put( "value", fields.getValue() );
			array.put( object );
		}

		return array;
	}
}

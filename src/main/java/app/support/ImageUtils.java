package app.support;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.Base64;

import androidx.core.util.AtomicFile;

import app.base.ui.AppConfig;
import app.logging.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ImageUtils
{
	/**
	 * Fits the bitmap within the bounds, keeps the aspect ratio and never upscales. A bound of 0
	 * or less leaves that axis unlimited. When a new bitmap is made, the input is recycled, so
	 * callers must use only the returned one.
	 */
	public static Bitmap scaleBitmap( Bitmap bitmap, int maxWidth, int maxHeight )
	{
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		Logger.isDebugEnabled();

		int newWidth = maxWidth <= 0 ? width : maxWidth;
		int boundHeight = maxHeight <= 0 ? height : maxHeight;

		int newHeight;
		// Width is fitted first and height second. For example, 3000x4000 with bounds 1600x1600
		// gives a height of 1600*4000/3000 = 2133, which exceeds 1600, so the result becomes
		// 1200x1600.
		if( width > newWidth )
		{
			newHeight = newWidth * height / width;
		}
		else
		{
			newWidth = width;
			newHeight = height;
		}

		if( newHeight > boundHeight )
		{
			newWidth = boundHeight * width / height;
			newHeight = boundHeight;
		}

		if( width != newWidth || height != newHeight )
		{
			Bitmap scaledBitmap = bitmap;
			try
			{
				scaledBitmap = Bitmap.createScaledBitmap( bitmap, newWidth, newHeight, false );
			}
			finally
			{
				// If createScaledBitmap throws, scaledBitmap is still the input, so the input is
				// left intact.
				if( scaledBitmap != bitmap )
					bitmap.recycle();
			}

			bitmap = scaledBitmap;
		}

		return bitmap;
	}

	/**
	 * Returns null when the file cannot be decoded. The sampled result can still exceed the
	 * bounds, and scaleBitmap finishes the fit.
	 */
	public static Bitmap decodeSampledBitmap( Context context, String photoPath, int maxWidth, int maxHeight, boolean mutable )
	{
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile( photoPath, options );

		int outHeight = options.outHeight;
		int outWidth = options.outWidth;

		// Calculate inSampleSize
		maxWidth = maxWidth > 0 ? maxWidth : options.outWidth;
		maxHeight = maxHeight > 0 ? maxHeight : options.outHeight;

		int inSampleSize = 1;
		if( outHeight > maxHeight || outWidth > maxWidth )
		{

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while( outHeight / 2 / inSampleSize > maxHeight && outWidth / 2 / inSampleSize > maxWidth )
			{
				inSampleSize *= 2;
			}
		}

		// Decode bitmap with inSampleSize set
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		// RGB_565 uses 2 bytes per pixel and drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		options.inMutable = mutable;

		Bitmap bitmap = BitmapFactory.decodeFile( photoPath, options );

		return fixOrientation( photoPath, bitmap );
	}

	/**
	 * Returns "" for a null path, an unreadable file or a failed decode. Otherwise returns a
	 * quality 80 JPEG encoded with Base64.DEFAULT, which includes line breaks.
	 */
	public static String encodeImageToBase64( String imagePath, int maxSize )
	{
		if( imagePath == null )
			return "";

		Bitmap bitmap = null;

		File imageFile = new File( imagePath );
		if( !imageFile.exists() || !imageFile.canRead() )
		{
			Logger.error( "ImageUtils", "Image file " + imagePath + " is not accessible" );
			return "";
		}
		try
		{

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			FileInputStream fileInputStream = new FileInputStream( imageFile );
			BitmapFactory.decodeStream( fileInputStream, null, options );

			fileInputStream.close();

			Logger.isVerboseEnabled();

			// Picks the power of two nearest to log2(largest side / maxSize). 4000 with maxSize
			// 1024 gives round(1.97) = 2, so the scale is 4 and the side becomes 1000. 2500 gives
			// round(1.29) = 1, so the scale is 2 and the side becomes 1250, still above maxSize.
			int scale = options.outHeight > maxSize || options.outWidth > maxSize
					? ( int ) Math.pow(
					2, ( int ) Math.round( Math
							.log( maxSize / ( double ) Math.max( options.outHeight, options.outWidth ) ) /
							Math.log( 0.5 ) ) )
					: 1;

			options = new BitmapFactory.Options();
			options.inSampleSize = scale;

			fileInputStream = new FileInputStream( imageFile );
			try
			{
				bitmap = BitmapFactory.decodeStream( fileInputStream, null, options );

				bitmap = fixOrientation( imageFile.getAbsolutePath(), bitmap );

				if( bitmap != null )
				{
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();
				}
			}
			finally
			{
				fileInputStream.close();
			}
		}
		catch( final IOException e )
		{
			Logger.exception( "ImageUtils", "Exception decoding file", e );
		}

		String encodedImage = "";
		if( bitmap != null )
		{
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bitmap.compress( Bitmap.CompressFormat.JPEG, 80, stream );
			bitmap.recycle();
			byte[] imageBytes = stream.toByteArray();
			encodedImage = Base64.encodeToString( imageBytes, Base64.DEFAULT );
		}

		return encodedImage;
	}

	/**
	 * Rotates the bitmap to fix its orientation, based on the EXIF orientation of the file
	 *
	 * @param photoPath The photo file
	 * @param bitmap The photo bitmap
	 * @return The fixed bitmap
	 */
	public static Bitmap fixOrientation( final String photoPath, final Bitmap bitmap )
	{
		if( bitmap == null )
			return null;

		Bitmap orientedBitmap = bitmap;
		try
		{
			final ExifInterface ei = new ExifInterface( photoPath );
			final int orientation = ei
					.getAttributeInt( ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL );
			Matrix matrix;
			if( orientation == ExifInterface.ORIENTATION_NORMAL )
				return bitmap;

			matrix = new Matrix();
			switch( orientation )
			{
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.setRotate( 90 );
					break;

				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.setRotate( 180 );
					break;

				case ExifInterface.ORIENTATION_ROTATE_270:
					matrix.setRotate( -90 );
					break;

				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					matrix.setScale( -1, 1 );
					break;

				// Mirrored orientations are built as a rotation, with a horizontal mirror applied
				// after it by postScale.
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					matrix.setRotate( 180 );
					matrix.postScale( -1, 1 );
					break;

				case ExifInterface.ORIENTATION_TRANSPOSE:
					matrix.setRotate( 90 );
					matrix.postScale( -1, 1 );
					break;

				case ExifInterface.ORIENTATION_TRANSVERSE:
					matrix.setRotate( -90 );
					matrix.postScale( -1, 1 );
					break;

				default:
					return bitmap;
			}

			try
			{
				// A second full-size bitmap must exist alongside the input until the copy
				// completes.
				System.gc();
				orientedBitmap = Bitmap
						.createBitmap( bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true );
				System.gc();
			}
			catch( final OutOfMemoryError oome )
			{
				Logger.error( "ImageUtils", "Out of memory in fixing photo orientation" );
			}
		}
		catch( final IOException ioe )
		{
			Logger.exception( "ImageUtils", "Error fixing photo orientation", ioe );
		}
		finally
		{
			// The input is recycled only when a distinct copy was created.
			if( orientedBitmap != bitmap )
			{
				Logger.debug( "ImageUtils", "Free bitmap", null );
				bitmap.recycle();
			}
		}

		return orientedBitmap;
	}


	/**
	 * Gets the max photo size, depending on the memory class of the device.
	 *
	 * @param context It is used to get the activity manager, to get the memory class.
	 * @return max photo size we can handle
	 */
	public static int getMaxPhotoSize( Context context )
	{
		ActivityManager activityManager = ( ActivityManager ) context
				.getSystemService( Context.ACTIVITY_SERVICE );
		int memoryClass = activityManager.getMemoryClass();
		int maxSize = 2560;
		// memoryClass is in megabytes and is grouped in steps of 16. For example, 64 gives 4, so
		// the size is 1280; 192 gives 12, so 2240; 208 and above fall through to 2560.
		switch( memoryClass / 16 )
		{
			case 0:
			case 1:
				maxSize = 800;
				break;

			case 2:
				maxSize = 960;
				break;

			case 3:
				maxSize = 1024;
				break;

			case 4:
				maxSize = 1280;
				break;

			case 5:
			case 6:
			case 7:
				maxSize = 1600;
				break;

			case 8:
			case 9:
			case 10:
				maxSize = 2048;
				break;

			case 11:
			case 12:
				maxSize = 2240;
				break;
		}
		return maxSize;
	}

	/**
	 * 1.load bitmap and calculate max size photo we can handle by method getMaxPhotoSize.
	 * 2.scale bitmap to maxWidth and maxHeight.
	 * 3.save photo to photoPath.(actually scaled bitmap really saved)
	 *
	 * @param context It is used to get the activity manager, to get the memory class.
	 * @param photoPath Photo path we use
	 * @param maxWidth The max width we can handle
	 * @param maxHeight The max height we can handle
	 * @throws IOException Fail to write bitmap to disk.
	 */
	public static void resizePhoto( Context context, String photoPath, int maxWidth, int maxHeight )
			throws IOException
	{

		// Only the case where both bounds are negative is rejected. A single negative bound, like
		// 0, leaves that axis unlimited in both decodeSampledBitmap and scaleBitmap.
		if( maxWidth < 0 && maxHeight < 0 )
		{
			Logger.warn( "ImageUtils", "maxWidth or maxHeight pass to resizePhoto is not valid" );
			return;
		}

		// 0 for both means the device limit from getMaxPhotoSize is used on each axis.
		if( maxHeight == 0 && maxWidth == 0 )
		{
			maxHeight = maxWidth = getMaxPhotoSize( context );
			Logger.isDebugEnabled();
		}

		Bitmap bitmap = decodeSampledBitmap( context, photoPath, maxWidth, maxHeight, false );

		if( bitmap == null )
		{
			Logger.warn( "ImageUtils", "Fail to decode bitmap from " + photoPath );
			return;
		}

		Bitmap desc = null;
		try
		{
			// scaleBitmap either returns bitmap itself or recycles it, so only desc needs
			// recycling afterwards.
			desc = scaleBitmap( bitmap, maxWidth, maxHeight );

			AtomicFile aFile = null;
			FileOutputStream fOut = null;
			try
			{
				aFile = new AtomicFile( new File( photoPath ) );
				fOut = aFile.startWrite();
				desc.compress( Bitmap.CompressFormat.JPEG, 90, fOut );
				// Failures in sync and close are ignored; once compress returns, the write is
				// treated as complete.
				aFile.finishWrite( fOut );
				// The write went through, so the file must not be rolled back
				fOut = null;
			}
			finally
			{
				if( aFile != null && fOut != null )
				{
					// Reached only when an exception left fOut set before the write finished.
					aFile.failWrite( fOut );
				}
			}
		}
		finally
		{
			if( desc != null )
				desc.recycle();
		}
	}

	/**
	 * 1.load bitmap and calculate max size photo we can handle by method getMaxPhotoSize.<br>
	 * 2.scale bitmap to maxWidth and maxHeight. <br>
	 * 3.draw a stamp with the given text on this photo.<br>
	 * 4.save photo to photoPath.(actually scaled bitmap really saved)<br>
	 *
	 * @param context It is used to get the activity manager, to get the memory class.
	 * @param photoPath Photo path we use.
	 * @param photoTakenTime The text to stamp on the photo.
	 * @param maxWidth The max width we can handle
	 * @param maxHeight The max height we can handle
	 * @return false if the device ran out of memory, true otherwise
	 * @throws IOException Fail to write bitmap to destination path
	 */
	public static boolean stampPhoto( Context context, String photoPath, String photoTakenTime, int maxWidth, int maxHeight ) throws IOException
	{
		// Returns true even when decoding fails, and the file is then left unchanged. Returns
		// false only on OutOfMemoryError.
		Logger.isDebugEnabled();
		if( maxHeight == 0 && maxWidth == 0 )
		{
			maxHeight = maxWidth = getMaxPhotoSize( context );
		}

		Bitmap bitmap = null;
		Bitmap desc = null;
		AtomicFile aFile = null;
		FileOutputStream fOut = null;
		try
		{
			System.gc();
			float density = context.getResources().getDisplayMetrics().scaledDensity;
			// Decoded as mutable because Canvas can draw only on a mutable bitmap, and scaleBitmap
			// may return this same bitmap.
			bitmap = decodeSampledBitmap( context, photoPath, maxWidth, maxHeight, true );
			if( bitmap == null )
			{
				Logger.warn( "ImageUtils", "Fail to decode bitmap from " + photoPath );
				return true;
			}

			desc = scaleBitmap( bitmap, maxWidth, maxHeight );
			// Stamp something on this photo
			drawStamp( desc, density, photoTakenTime );

			try
			{

				aFile = new AtomicFile( new File( photoPath ) );
				fOut = aFile.startWrite();
				desc.compress( Bitmap.CompressFormat.JPEG, 90, fOut );
				aFile.finishWrite( fOut );
				// The write went through, so the file must not be rolled back
				fOut = null;
			}
			finally
			{
				if( aFile != null && fOut != null )
				{
					aFile.failWrite( fOut );
				}
			}
			bitmap.recycle();
			desc.recycle();
			desc = null;
			bitmap = null;
			System.gc();
			return true;
		}
		catch( OutOfMemoryError oome )
		{
			Logger
					.error( "ImageUtils", "Out of memory in stamping photo (max width: " +
							maxWidth + " max height: " +
							maxHeight + ")" );
			AppConfig.logError( oome );
			return false;
		}
		finally
		{
			// desc is still set only when an exception escaped after scaling, since the success
			// path clears both references first.
			if( desc != null )
			{
				bitmap.recycle();
				desc.recycle();
			}
		}
	}

	/**
	 * Draws in place on desc, which must be mutable. photoTakenTime must not be null.
	 */
	public static void drawStamp( final Bitmap desc, final float density, final String photoTakenTime )
	{
		// For example, a density of 2 gives 24 px padding and 80 px starting text.
		int padding = ( int ) ( 12 * density );

		Canvas canvas = new Canvas( desc );
		Paint backPaint = new Paint();
		backPaint.setColor( Color.BLACK );
		backPaint.setStyle( Paint.Style.FILL );

		Paint textPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
		textPaint.setColor( Color.WHITE );
		textPaint.setTextSize( ( int ) ( 40 * density ) );
		textPaint.setTextAlign( Paint.Align.LEFT );

		Rect rectText = new Rect();

		int textSize = 40;
		textPaint.getTextBounds( photoTakenTime, 0, photoTakenTime.length(), rectText );

		// Shrink the text until it fits the bitmap width
		while( rectText.width() + 2 * padding > desc.getWidth() && textSize > 1 )
		{
			textSize--;
			textPaint.setTextSize( ( int ) ( textSize * density ) );
			textPaint.getTextBounds( photoTakenTime, 0, photoTakenTime.length(), rectText );
		}

		// The box bottom sits 2*padding above the image bottom. For example, height 1200, text
		// height 60 and padding 24 give top 1092 and bottom 1152.
		rectText.offsetTo( padding, desc.getHeight() - rectText.height() - ( 2 * padding ) );
		// set the background
		canvas.drawRect( rectText, backPaint );
		canvas.drawText( photoTakenTime, rectText.left, rectText.bottom, textPaint );
	}
}

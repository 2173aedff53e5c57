/*
 * Serves files packed in the app's assets through a content provider. The asset path is the URI
 * path with its first character removed. onCreate caches the AssetManager that openAssetFile,
 * openTypedAssetFile and query all read from, so none of them can work before the provider is
 * created. getType and query report every URI as image/jpeg. Insert, update and delete change
 * nothing: they return null or zero rows.
 */
package com.calvibex.unsabiodijo;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider
{

	private AssetManager assetManager;
	
	/**
	 * Formats a string resource from the application instance, with the URI as its argument, to
	 * give the text of every FileNotFoundException thrown here.
	 */
	private static String buildErrorMessage(Uri uri) 
	{
		return AndromoApplication.getInstance().getString(R.string.unable_to_open_file, uri);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public String getType(Uri uri)
	{
		return "image/jpeg";
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public boolean onCreate()
	{
		assetManager = getContext().getAssets();
		return true;
	}

	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
	{
		// Dropping the leading slash makes the path relative to the assets root; for example, a
		// URI path of /docs/a.jpg opens the asset docs/a.jpg.
		String path = uri.getPath().substring(1);
		if (path != null)
		{
			try
			{
				return assetManager.openFd(path);
			}
			catch (IOException e)
			{
				// Any IOException from openFd, such as a missing asset, is rethrown as
				// FileNotFoundException, the only checked exception this method declares.
				throw new FileNotFoundException(buildErrorMessage(uri));
			}
		}
		throw new FileNotFoundException(buildErrorMessage(uri));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
	{
		return null;
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException
	{
		String path = uri.getPath().substring(1);
		if (path != null) 
		{
			try
			{
				return assetManager.openFd(path);
			}
			catch (IOException e)
			{
				throw new FileNotFoundException(buildErrorMessage(uri));
			}
		}
		throw new FileNotFoundException(buildErrorMessage(uri));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		// Size stays 0 when the asset can't be opened or has zero length, and 0 then drives the
		// choice of columns below.
		long size = 0;
		String path = uri.getPath().substring(1);
		if (path != null) 
		{
			try
			{
				AssetFileDescriptor afd = assetManager.openFd(path);
				if (afd != null)
				{
					size = afd.getLength();
					try
					{
						// Only the length was needed, so the descriptor is closed at once. If the
						// close fails, the size already read is kept.
						afd.close();
					}
					catch (IOException e)
					{
						// swallow close file failed
					}
				}
			}
			catch (IOException e)
			{
				// swallow exceptions
			}
		}
		// When the size is 0, the SIZE column is left out instead of reporting zero bytes. For
		// example, a 2048-byte asset gives four columns and a missing asset gives three.
		final String[] columns = (size == 0) ?
				new String[] {
					OpenableColumns.DISPLAY_NAME,
					MediaStore.MediaColumns.MIME_TYPE,
					MediaStore.MediaColumns.DATA
				} :
				new String[] {
					OpenableColumns.DISPLAY_NAME,
					OpenableColumns.SIZE,
					MediaStore.MediaColumns.MIME_TYPE,
					MediaStore.MediaColumns.DATA
				};
		final MatrixCursor cursor = new MatrixCursor(columns);
		// Each row value must line up with the column set chosen above. The last path segment
		// serves both as the display name and as the DATA value.
		cursor.addRow((size == 0) ?
				new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() } :
				new Object[] { uri.getLastPathSegment(), size, "image/jpeg", uri.getLastPathSegment() });
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
	
}

/*
 * Stand-in for the support library's FileProvider, which no registry here serves: a plain
 * ContentProvider for the files under the app's external files directory, where the audio cache
 * keeps its files, at content://<authority>/<path under that directory>. A path that leads out of
 * that directory is refused, and inserts, updates and deletes change nothing.
 */
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider
{

	private File getFileForUri(Uri uri)
	{
		try
		{
			File root = getContext().getExternalFilesDir(null).getCanonicalFile();
			File file = new File(root, uri.getPath()).getCanonicalFile();
			if (!file.getPath().startsWith(root.getPath() + File.separator))
			{
				throw new SecurityException("Outside of the shared directory: " + uri);
			}
			return file;
		}
		catch (IOException e)
		{
			throw new IllegalArgumentException("Unable to resolve " + uri, e);
		}
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		File file = getFileForUri(uri);
		MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		cursor.addRow(new Object[] { file.getName(), file.length() });
		return cursor;
	}

	@Override
	public String getType(Uri uri)
	{
		String name = getFileForUri(uri).getName();
		String extension = name.substring(name.lastIndexOf('.') + 1);
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		// This always opens the file read-only whatever the mode, unlike FileProvider, which
		// honours it.
		return ParcelFileDescriptor.open(getFileForUri(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

}

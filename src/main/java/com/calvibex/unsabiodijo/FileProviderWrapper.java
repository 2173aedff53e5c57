/*
 * Subclasses the support library FileProvider and adds no behaviour of its own.
 */
package com.calvibex.unsabiodijo;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider
{
	
}

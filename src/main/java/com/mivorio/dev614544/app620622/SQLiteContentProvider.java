/*
 * Abstract ContentProvider base that keeps one flag value for each calling thread.
 */
package com.mivorio.dev614544.app620622;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();
}

/*
 * Abstract ContentProvider base that holds only a per-thread transaction flag, which starts unset.
 */
package com.mivorio.dev661033.app1068312;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}

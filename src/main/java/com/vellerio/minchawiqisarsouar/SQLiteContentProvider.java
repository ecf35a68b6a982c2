/*
 * An abstract content provider base that holds a per-thread transactionActive flag, created empty
 * in the constructor.
 */
package com.vellerio.minchawiqisarsouar;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> transactionActive;
    
    public SQLiteContentProvider() {
        this.transactionActive = new ThreadLocal<>();
    }
}

package com.vellerio.minchawiqisarsouar;

import android.os.AsyncTask;

/**
 * A background fetch of a track's information, which the screen keeps so that it can cancel it.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, Object> {
}

package com.jalreno.carinsurance;

import android.os.AsyncTask;

/**
 * A track info lookup: the screen keeps the running one as metadataTask and cancels it with
 * interrupt. Subclasses report on the main thread (onPostExecute), never after a cancel.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}

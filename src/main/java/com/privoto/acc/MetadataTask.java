package com.privoto.acc;

import android.os.AsyncTask;

/**
 * A background fetch of track info, which a screen keeps so that it can cancel it.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}

/*
 * Receives request outcomes together with the Bundle that identifies the request.
 */
package me.zallefen.go.net.callback;

import android.os.Bundle;

import okhttp3.Response;

import java.io.IOException;

public interface RequestCallback
{
    public void onSuccess(Bundle bundle, Response response);
    public void onFailure(Bundle bundle, IOException e);
}

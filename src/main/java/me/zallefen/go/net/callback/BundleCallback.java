/*
 * Adapts an OkHttp Callback to RequestCallback, handing back the Bundle given at construction so
 * the handler can tell which request finished.
 */
package me.zallefen.go.net.callback;

import android.os.Bundle;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

public class BundleCallback implements Callback
{

	protected Bundle bundle;
    protected RequestCallback callback;
   
    public BundleCallback(Bundle bundle, RequestCallback callback)
    {
    	this.bundle = bundle;
    	this.callback = callback;
    }
    
	@Override
	public void onFailure(Call call, IOException e) {
		if(callback != null)
			callback.onFailure(bundle, e);		
	}

	@Override
	public void onResponse(Call call, Response r) {	
		if(callback != null)
			callback.onSuccess(bundle, r);			
	}
}

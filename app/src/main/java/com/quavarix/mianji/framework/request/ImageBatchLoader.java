/*
 * Loads one image into a view from a list of candidate URLs, falling back to the next URL when a
 * load fails. load hands out a dynamic proxy that records every call and its arguments, in order,
 * before forwarding them to a PicassoRequest for the first URL. A one-argument into with a plain
 * ImageView is sent with an error callback. On error, loadNext takes the next URL from a shared
 * list, builds a fresh request and replays the recorded calls on it, until the list is empty.
 */
package com.quavarix.mianji.framework.request;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Loads a list of URLs into one target in turn. Calls made on the returned request are recorded
 * and replayed on a new request each time the callback's onError fires.
 */
public class ImageBatchLoader {

	private static final String TAG = ImageBatchLoader.class.getName();

	private final Picasso picasso;

	public static ImageBatchLoader create(Context context) {
		return new ImageBatchLoader(context);
	}

	ImageBatchLoader(Context context) {
		picasso = Picasso.with(context);
	}

	public ImageRequest load(List<String> urls, final String tag) {

		// Null or empty lists give null rather than a request, so callers must check before
		// chaining.
		if (urls == null || urls.size() == 0) {
			return null;
		}

		// The tag becomes the stable key for every URL in the list, so all fallbacks share one
		// cache key.
		RequestCreator reqCreator = picasso.load(urls.get(0)).stableKey(tag);
		final PicassoRequest request = new PicassoRequest(reqCreator);
		// The remaining URLs are copied so that removals in loadNext leave the caller's list
		// untouched; this one copy is shared by every callback in the chain.
		final List<String> urlCopy = new ArrayList<>(urls.subList(1, urls.size()));
		final List<Method> mList = new ArrayList<>();
		final List<Object[]> oList = new ArrayList<>();

		ImageRequest proxy = (ImageRequest) Proxy.newProxyInstance(this.getClass().getClassLoader(),
				new Class<?>[] { ImageRequest.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						// Each call is recorded before it runs, into included, so a replay repeats
						// the same sequence, e.g. placeholder, fit, into.
						mList.add(method);
						oList.add(args);
						Object o;
						// A one-argument call to into with a plain ImageView, not a subclass, is
						// routed to the two-argument overload so its callback can chain the next
						// URL.
						if ("into".equals(method.getName()) && args != null && args.length == 1
								&& args[0].getClass().equals(ImageView.class)) {
							Callback callback = new Callback() {
								@Override
								public void onSuccess() {
								}

								@Override
								public void onError() {
									ImageBatchLoader.this.loadNext(tag, urlCopy, mList, oList);
								}
							};

							Method m = PicassoRequest.class.getMethod("into", ImageView.class, Callback.class);
							o = m.invoke(request, args[0], callback);
						} else {
							o = method.invoke(request, args);
						}
						// fit and placeholder return the wrapped request; handing back the proxy
						// instead keeps later chained calls recorded.
						return o == request ? proxy : o;
					}
				});

		return proxy;
	}

	private void loadNext(final String tag, final List<String> urls, final List<Method> mList, final List<Object[]> oList) {

		// An empty list ends the fallback chain and nothing more is loaded.
		if (urls.size() == 0) {
			return;
		}

		// Removing the head consumes it: with [b, c] left, the first error loads b and leaves [c],
		// the next loads c, and a third error stops.
		String url = urls.remove(0);

		// Later URLs are parsed as a Uri, while the first was passed to Picasso as a string.
		RequestCreator reqCreator = picasso.load(Uri.parse(url)).stableKey(tag);
		PicassoRequest request = new PicassoRequest(reqCreator);
		try {
			// Replayed calls are not recorded again, so every fallback replays the same list.
			for (int i = 0; i < mList.size(); i++) {
				Method m = mList.get(i);
				Object[] argsOfM = oList.get(i);
				if ("into".equals(m.getName()) && argsOfM != null && argsOfM.length == 1
						&& argsOfM[0].getClass().equals(ImageView.class)) {

					Callback callback = new Callback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onError() {
							// The callback keeps the same shared list, so each further error moves
							// on by one URL.
							ImageBatchLoader.this.loadNext(tag, urls, mList, oList);
						}
					};

					Method method = PicassoRequest.class.getMethod("into", ImageView.class, Callback.class);
					method.invoke(request, argsOfM[0], callback);
				} else {
					m.invoke(request, argsOfM);
				}
			}
		} catch (NoSuchMethodException e) {
			// The replay stops at the failing call, so the calls recorded after it are not made
			// for this URL.
			Log.w(TAG, "method invocation fail");
		} catch (IllegalAccessException e) {
			Log.w(TAG, "method invocation fail");
		} catch (InvocationTargetException e) {
			Log.w(TAG, "method invocation fail");
		}

	}

}

// Stands in for EasyHttp's request builders (com.hjq.http): real HTTP over OkHttp, answers read with Gson.
package com.hjq.http;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.gson.Gson;
import com.hjq.http.body.JsonBody;
import com.hjq.http.config.IRequestApi;
import com.hjq.http.config.IRequestClient;
import com.hjq.http.config.IRequestHost;
import com.hjq.http.config.IRequestType;
import com.hjq.http.listener.OnHttpListener;
import com.hjq.http.listener.OnUpdateListener;
import com.hjq.http.model.BodyType;
import com.hjq.http.model.ResponseClass;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** One GET or POST: get/post(owner).api(api)[.body(..)].request(listener) or .execute(type). */
public final class EasyHttp {

    private final LifecycleOwner mOwner;
    private final boolean mPost;
    private IRequestApi mApi;
    private RequestBody mBody;
    /** Set when the owner is destroyed: the call is cancelled and nothing more is delivered. */
    private volatile boolean mCancelled;

    private EasyHttp(LifecycleOwner owner, boolean post) {
        mOwner = owner;
        mPost = post;
    }

    public static EasyHttp get(LifecycleOwner owner) {
        return new EasyHttp(owner, false);
    }

    public static EasyHttp post(LifecycleOwner owner) {
        return new EasyHttp(owner, true);
    }

    public EasyHttp api(IRequestApi api) {
        mApi = api;
        return this;
    }

    /** This body is sent instead of the api's fields. */
    public EasyHttp body(RequestBody body) {
        mBody = body;
        return this;
    }

    /** Runs in the background; the listener hears on the main thread, unless the owner is destroyed first, which cancels the call. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void request(OnHttpListener listener) {
        if (isDestroyed()) {
            return;
        }
        Type type = typeOf(listener.getClass());
        Call call;
        try {
            call = newCall();
        } catch (Exception e) {
            onMain(() -> listener.onFail(e));
            return;
        }
        Runnable watch = () -> mOwner.getLifecycle().addObserver(new LifecycleEventObserver() {
            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                if (event == Lifecycle.Event.ON_DESTROY) {
                    mCancelled = true;
                    call.cancel();
                    source.getLifecycle().removeObserver(this);
                }
            }
        });
        if (Looper.myLooper() == Looper.getMainLooper()) {
            watch.run();
        } else { // a lifecycle is watched from the main thread only
            new Handler(Looper.getMainLooper()).post(watch);
        }
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                onMain(() -> listener.onFail(e));
            }

            @Override
            public void onResponse(Call c, Response response) {
                try {
                    Object result = read(response, type);
                    onMain(() -> {
                        // onProgress is called once with 100 just before onSucceed, unlike
                        // EasyHttp, which reports an upload's progress while the body is still
                        // being sent.
                        if (listener instanceof OnUpdateListener) {
                            ((OnUpdateListener) listener).onProgress(100);
                        }
                        listener.onSucceed(result);
                    });
                } catch (Exception e) {
                    onMain(() -> listener.onFail(e));
                }
            }
        });
    }

    /** Blocks; returns the answer read as the type argument of the given ResponseClass subclass, or throws. */
    @SuppressWarnings("unchecked")
    public <B> B execute(ResponseClass<B> responseClass) throws Exception {
        if (isDestroyed()) {
            throw new IllegalStateException("The lifecycle owner is destroyed");
        }
        Type type = ((ParameterizedType) responseClass.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
        return (B) read(newCall().execute(), type);
    }

    private boolean isDestroyed() {
        return mOwner.getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED;
    }

    private void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!mCancelled && !isDestroyed()) {
                r.run();
            }
        });
    }

    private static Object read(Response response, Type type) throws IOException {
        String text = response.body().string();
        if (!response.isSuccessful()) {
            throw new IOException("HTTP " + response.code() + " " + response.request().url());
        }
        // The answer is read straight with Gson, unlike EasyHttp, which hands the response to the
        // IRequestHandler set in EasyConfig.
        return type == String.class ? text : new Gson().fromJson(text, type);
    }

    /** The listener's type argument, found on its class or a superclass. */
    private static Type typeOf(Class<?> c) {
        for (; c != null; c = c.getSuperclass()) {
            List<Type> types = new ArrayList<>(Arrays.asList(c.getGenericInterfaces()));
            types.add(c.getGenericSuperclass());
            for (Type t : types) {
                if (t instanceof ParameterizedType && OnHttpListener.class.isAssignableFrom((Class<?>) ((ParameterizedType) t).getRawType())) {
                    Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                    if (!(arg instanceof TypeVariable)) {
                        return arg;
                    }
                }
            }
        }
        return String.class;
    }

    /** URL = host + api; the api object's fields are the parameters. */
    private Call newCall() throws IllegalAccessException {
        EasyConfig config = EasyConfig.getInstance();
        String host = mApi instanceof IRequestHost ? ((IRequestHost) mApi).getHost() : config.getServer().getHost();
        OkHttpClient client = mApi instanceof IRequestClient ? ((IRequestClient) mApi).getClient() : config.getClient();
        Map<String, Object> params = new LinkedHashMap<>();
        boolean multipart = false;
        // Every non-static field becomes a parameter under its own name, unlike EasyHttp, which
        // skips fields marked @HttpIgnore and renames those marked @HttpRename.
        for (Class<?> c = mApi.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.isSynthetic() || f.getName().startsWith("this$") || f.getName().equals("Companion")) {
                    continue;
                }
                f.setAccessible(true);
                Object value = f.get(mApi);
                if (value != null) {
                    params.put(f.getName(), value);
                    multipart |= value instanceof File;
                }
            }
        }
        HttpUrl url = HttpUrl.get(host + mApi.getApi());
        if (!mPost) {
            HttpUrl.Builder builder = url.newBuilder();
            for (Map.Entry<String, Object> e : params.entrySet()) {
                builder.addQueryParameter(e.getKey(), String.valueOf(e.getValue()));
            }
            return client.newCall(new Request.Builder().url(builder.build()).build());
        }
        RequestBody body = mBody;
        if (body == null && multipart) {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
            for (Map.Entry<String, Object> e : params.entrySet()) {
                if (!(e.getValue() instanceof File)) {
                    builder.addFormDataPart(e.getKey(), String.valueOf(e.getValue()));
                } else if (((File) e.getValue()).exists()) {
                    File file = (File) e.getValue();
                    String mime = URLConnection.guessContentTypeFromName(file.getName());
                    builder.addFormDataPart(e.getKey(), file.getName(),
                            RequestBody.create(MediaType.parse(mime != null ? mime : "application/octet-stream"), file));
                }
            }
            body = builder.build();
        } else if (body == null && mApi instanceof IRequestType && ((IRequestType) mApi).getType() == BodyType.JSON) {
            body = new JsonBody(new Gson().toJson(params));
        } else if (body == null) {
            FormBody.Builder builder = new FormBody.Builder();
            for (Map.Entry<String, Object> e : params.entrySet()) {
                builder.add(e.getKey(), String.valueOf(e.getValue()));
            }
            body = builder.build();
        }
        return client.newCall(new Request.Builder().url(url).post(body).build());
    }
}

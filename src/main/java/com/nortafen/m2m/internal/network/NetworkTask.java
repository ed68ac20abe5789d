/*
 * Runs one HTTP exchange on whichever thread calls run(), moving a status field through PENDING,
 * INITIALIZING, REQUESTING and RESPONSE_HANDLING to FINISHED. Subclasses build the request in
 * buildHttpRequest() and turn a 200 reply into a typed result in onResponseSuccess(). run() adds
 * device UUID headers, derives the target host from the request URI, executes the request with a
 * fresh AndroidHttpClient and closes that client in finally. handleResponse() sends status 200 to
 * onSuccess listeners and every other code to onResponseError() and then onError listeners, while
 * thrown failures reach onException listeners. Listeners live in a concurrent set, so they may be
 * added or removed while a task is notifying them.
 */
package com.nortafen.m2m.internal.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.http.AndroidHttpClient;

import com.nortafen.m2m.internal.ExecutorUtil;
import com.nortafen.m2m.internal.Log;
import com.nortafen.m2m.internal.State;
import com.nortafen.m2m.internal.actions.ActionHandler;
import com.nortafen.m2m.internal.actions.ActionHandlerContext;
import com.nortafen.m2m.internal.actions.ActionHandlerFactoryException;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(9)
public abstract class NetworkTask<RequestParamsType extends NetworkTask.Request, ResultType extends NetworkTask.Result> implements Runnable {
    /**
     * Stages in the order run() sets them; a task starts PENDING, and run() ends in FINISHED from
     * its finally block, even after a failure.
     */
    public static enum Status { PENDING, INITIALIZING, REQUESTING, RESPONSE_HANDLING, FINISHED };
    
    /**
     * Task-level checked exception that shadows java.lang.Exception inside this class, so catch
     * blocks here must spell out java.lang.Exception to mean the platform type; onException()
     * wraps any other exception in this one.
     */
    public static class Exception extends java.lang.Exception {
        private static final long serialVersionUID = 9128553831588895984L;

        public Exception() {
            super();
        }

        public Exception(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }

        public Exception(String detailMessage) {
            super(detailMessage);
        }

        public Exception(Throwable throwable) {
            super(throwable);
        }
    }

    public static class Request {
        public Context context;

        public Request(Context context) {
            this.context = context;
        }
    }
    
    /**
     * Base parser for a reply body: it reads optional "error" and "status" objects, and when a
     * status is present and not ERROR, it runs any "data.actions" handlers synchronously before
     * the constructor returns.
     */
    public static class Result {
        public static class Status {
            public static final int ERROR = -1;
            public static final int OK = 1;
            public int result;
            public Status(JSONObject statusJson) {
                // optInt yields 0 for a missing key, which matches neither ERROR nor OK.
                this.result = statusJson.optInt("result");
            }
        }
        public static class Error {
            public int code;
            public String message;
            public Error(JSONObject errorJson) {
                this.code = errorJson.optInt("code");
                this.message = errorJson.optString("message");
            }
        }
        
        public Error error = null;
        public Status status = null;
        
        public Result(Context context, JSONObject json) {
            List<ActionHandler> actions = new LinkedList<ActionHandler>();
            JSONObject tmp = json.optJSONObject("error");
            
            if(tmp!=null) {
                error = new Error(tmp);
            }
            tmp = json.optJSONObject("status");
            if(tmp!=null) {
                status = new Status(tmp);
                // An ERROR status stops parsing here, so no actions run, though error may already
                // be set.
                if(status.result==Status.ERROR) {
                    return;
                }
                JSONObject data = json.optJSONObject("data");
                if(data!=null&&data.has("actions")) {
                    Object actionsJson = data.opt("actions");
                    if(actionsJson!=null) {
                        try {
                            // A factory failure is only printed, and an interrupt while waiting
                            // for handlers is only logged; in both cases construction still
                            // completes normally.
                            actions = ActionHandler.Type.factory(actionsJson);
                            ActionHandlerContext actionHandlerContext = new ActionHandlerContext();
                            actionHandlerContext.androidContext(context);
                            try {
                                ExecutorUtil.executeActionHandlersSynchronous(actionHandlerContext, actions);
                            } catch(InterruptedException te) {
                                Log.e(TAG, "InterruptedException waiting for ActionHandler's from /advertiser/decision to finish (1)", te);
                            }
                        } catch(ActionHandlerFactoryException he) {
                            he.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds a listener without overriding equals or hashCode, so each holder is a distinct set
     * entry even when two hold the same listener.
     */
    private static class RefHolder<T> {
        private T obj;
        
        public RefHolder(T obj) {
            this.obj = obj;
        }
        
        public T get() {
            return obj;
        }
    }

    /**
     * Every callback has an empty default, so subclasses override only the ones they need.
     * Callbacks run on the thread executing run(). An exception a callback throws is logged and
     * reaches neither the task nor other listeners.
     */
    public static abstract class Listener<RequestParamsType, ResultType> {
        
        public void onSuccess(HttpResponse response, RequestParamsType requestParams, ResultType result) {
        }

        public void onError(HttpResponse response, RequestParamsType requestParams) {
        }

        public void onException(Exception exception, RequestParamsType requestParams) {
        }
    }

    private static final String TAG = "acme." + NetworkTask.class.getSimpleName();
    private final String USER_AGENT = "Acme_M2M_v223";
    private final String UUID_HEADER_NAME = "M2M_UUID";
    private final String UUID_SRC_HEADER_NAME = "M2M_UUID_SRC";

    protected AndroidHttpClient httpClient;
    protected HttpContext httpContext;
    protected HttpHost httpHost;
    protected HttpRequest httpRequest;
    protected RequestParamsType requestParams;
    protected ResultType result;

    /**
     * Backed by a ConcurrentHashMap so the notify loops can iterate while other threads add or
     * remove listeners, without ConcurrentModificationException.
     */
    private Set<RefHolder<Listener<RequestParamsType, ResultType>>> listeners = Collections.newSetFromMap(new ConcurrentHashMap<RefHolder<Listener<RequestParamsType, ResultType>>, Boolean>());
    /**
     * Read and written only through synchronized methods, so other threads see the current stage.
     */
    private Status progress = Status.PENDING;

    public NetworkTask(RequestParamsType requestParams) {
        this.requestParams = requestParams;
    }

    private synchronized void setStatus(Status newProgress) {
        progress = newProgress;
    }

    private synchronized Status getStatus() {
        return progress;
    }    

    /**
     * True for every stage except FINISHED, so a task that has not yet been run also counts as
     * active.
     */
    public synchronized boolean isActive() {
    	return progress == Status.INITIALIZING || progress == Status.PENDING || progress == Status.REQUESTING || progress == Status.RESPONSE_HANDLING;
    }

    @Override
    public void run() {
    	HttpURLConnection urlConnection = null;
        boolean isConnected = false;

        try {
        	setStatus(Status.INITIALIZING);

        	httpRequest = buildHttpRequest();
    		
    		// Each UUID header is added only when State has a value; a null is logged and the
    		// request goes out without that header.
    		if (State.singleton().getDeviceUuid() != null) {
    			httpRequest.addHeader(UUID_HEADER_NAME, State.singleton().getDeviceUuid());
    		}
    		else {
    			Log.w(TAG, "DeviceUUID is Null");
    		}
    		
    		if (State.singleton().getDeviceUuidSource() != null) {
    			httpRequest.addHeader(UUID_SRC_HEADER_NAME, State.singleton().getDeviceUuidSource());
    		}
    		else {
    			Log.w(TAG, "DeviceUUIDSource is Null");
    		}
    		
            String uri = httpRequest.getRequestLine().getUri();
            // The request URI names the host and port. Its scheme picks the default port: https
            // uses 443; anything else uses the HttpHost defaults.
            boolean isHttps = uri.startsWith("https://");

            httpContext = buildHttpContext();
            if(isHttps) {
                httpHost = buildHttpHost(true);
            } else {
	            httpHost = buildHttpHost(false);
            }
			// A new client is created on each run and closed in finally, so no client outlives a
			// run.
			httpClient = AndroidHttpClient.newInstance(USER_AGENT, null);
	
			setStatus(Status.REQUESTING);
			
			HttpResponse response = httpClient.execute(httpHost, httpRequest, httpContext);
			setStatus(Status.RESPONSE_HANDLING);
			// result stays null when handleResponse catches a failure or onResponseError returns
			// null.
			result = handleResponse(response);
		} catch (ClientProtocolException e) {
	        // Failures thrown while building or executing the request go to onException listeners,
	        // never to onError.
	        onException(e);
		} catch (IOException e) {
	        onException(e);
		} catch(java.lang.Exception e) {
	        onException(e);
		} finally {
			if (httpClient != null) {
				httpClient.close();
			}
			if (isConnected) {
				urlConnection.disconnect();
			}
			setStatus(Status.FINISHED);
		}
    }

    /**
     * Rebuilds the host from the request URI. For https a missing port (-1) becomes 443: an https
     * URI with no port gives 443, and one with port 8443 keeps 8443. Otherwise the port, -1
     * included, passes to HttpHost unchanged.
     */
    protected HttpHost buildHttpHost(boolean isHttps) {
    	URI uri = URI.create(httpRequest.getRequestLine().getUri());
    	if (isHttps) {
    		return new HttpHost(uri.getHost(), uri.getPort() != -1 ? uri.getPort() : 443, "https");
    	}
    	else {
    		return new HttpHost(uri.getHost(), uri.getPort());
    	}
    }

    /**
     * Returns null by default; subclasses may override it to give execute() a context.
     */
    protected HttpContext buildHttpContext() {
        return null;
    }

    protected abstract HttpRequest buildHttpRequest();

    /**
     * Logs the failure, then hands every listener the same task Exception: one already of that
     * type passes as is, and anything else is wrapped as its cause.
     */
    protected void onException(java.lang.Exception e) {
        Log.e(TAG, "Exception:", e);
        Exception ne = (e instanceof Exception ? (Exception)e : new Exception(e));
        for (RefHolder<Listener<RequestParamsType, ResultType>> item : listeners) {
			 if ((item.get() != null)) {
				 try {
					 item.get().onException(ne, requestParams);
				 } catch(java.lang.Exception e2) {
				        Log.e(TAG, "Exception in Listener::onException()", e2);
				 }
			}
		}
    }

    protected abstract ResultType onResponseSuccess(HttpResponse response) throws Exception;

    /**
     * Default for any non-200 code. When ERROR logging is on, it logs method, URI, status code,
     * reason phrase and body, for example "POST <uri> returned 500:Internal Server Error -
     * <body>". It returns null whether or not it logs.
     */
    protected ResultType onResponseError(HttpResponse response) throws Exception {
	    StatusLine line = response.getStatusLine();

	    RequestLine req = httpRequest.getRequestLine();	    
	    	    
	    if(Log.isLoggable(TAG, Log.ERROR)) {
		    String reqString = new StringBuilder(String.valueOf(req.getMethod())).append(" ").append(req.getUri()).toString();
		    String retString = new StringBuilder(String.valueOf(line.getStatusCode())).append(":").append(line.getReasonPhrase()).append(" - ").toString();
		    Log.e(TAG, reqString+" returned "+retString+readAllAsString(response));
	    }

	    return null;
	}

	/**
	 * Only an exact 200 counts as success, so other 2xx codes take the error path. A task
	 * Exception from either handler skips that path's listener loop, goes to onException, and null
	 * is returned. onSuccess listeners receive the result even when it is null.
	 */
	private ResultType handleResponse(HttpResponse response) {
	    try {
        	if (response.getStatusLine().getStatusCode() == 200) {
                Log.i(TAG, "executed a successful " + this.getClass().getSimpleName() + "NetworkTask");
                
                ResultType result = onResponseSuccess(response);

                for (RefHolder<Listener<RequestParamsType, ResultType>> item : listeners) {
                	 if ((item.get() != null)) {
         				 try {
            				item.get().onSuccess(response, requestParams, result);
      				 } catch(java.lang.Exception e) {
      				        Log.e(TAG, "Exception in Listener::onSuccess()", e);
      				 }
      			    }
                }
                
        		return result;
		    } else {
                ResultType result = onResponseError(response);

                for (RefHolder<Listener<RequestParamsType, ResultType>> item : listeners) {
                	 if ((item.get() != null)) {
         				 try {
           					 item.get().onError(response, requestParams);
      				 } catch(java.lang.Exception e) {
      				        Log.e(TAG, "Exception in Listener::onError()", e);
      				 }
                	 }
                }

                return result;
			}
		} catch (Exception e1) {
	        onException(e1);
		}
        return null;
	}

	/**
	 * Wraps a parse failure in the task Exception so callers deal with one checked type.
	 */
	protected JSONObject readAllAsJSON(HttpResponse response) throws Exception {
	    try {
			return new JSONObject(readAllAsString(response));
		} catch (JSONException je) {
			throw new Exception(je);
		}
    }

	protected String readAllAsString(HttpResponse response) throws Exception {
	    try {
			HttpEntity entity = response.getEntity();
			// A response without a body, such as 204 or 304, reads as "".
			if (entity == null) return "";
	    	// No charset is given, so the reader decodes with the platform default.
	    	Reader reader = new InputStreamReader(new BufferedInputStream(entity.getContent()));
	    	StringBuilder sb = new StringBuilder();
	    	char[] buf = new char[1024];
	    	for(int count = 0; (count = reader.read(buf)) != -1; ) {
	    		// Only the first count chars are appended, because a read may fill buf only
	    		// partly.
	    		sb.append(Arrays.copyOfRange(buf, 0, count));
	    	}
	    	return sb.toString();
		} catch (IOException ioe) {
			throw new Exception(ioe);
		}
    }

	/**
	 * Adds a new holder on every call, so a listener registered twice gets each callback twice
	 * until removeListener runs.
	 */
	public synchronized void addListener(Listener<RequestParamsType, ResultType> listener) {
        RefHolder<Listener<RequestParamsType, ResultType>> ref = new RefHolder<Listener<RequestParamsType, ResultType>>(listener);
        listeners.add(ref);
    }

	/**
	 * Removes every holder whose listener is this exact instance, compared by identity, and also
	 * any holder that wraps null.
	 */
	public synchronized void removeListener(Listener<RequestParamsType, ResultType> listener) {
		Iterator<RefHolder<Listener<RequestParamsType, ResultType>>> iter = listeners.iterator();
		while(iter.hasNext()) {
			RefHolder<Listener<RequestParamsType, ResultType>> ref = iter.next();
			if(ref.get()==null||ref.get()==listener) {
				iter.remove();
			}
		}
    }
}

/*
 * Streams the pipeline's PCM audio to a cast receiver over the local network. On the pipeline load
 * message, onPipelineMsg reads and checks the native output parameters, starts an HTTP server on a
 * local address and a WebSocket server on the next port. When the WebSocket server reports it has
 * started, connectSession attaches to the current cast session, and continueSessionLoad sends an
 * INIT JSON message and loads a WAV URL into the remote media client. Playback is started only
 * after the receiver replies INITED and the media client reports playing or paused. Receiver
 * messages on the custom namespace become player commands on the main bus, and player state from
 * the buses is mirrored back to the receiver. releaseSession tears this down: it stops the servers
 * at once under stateLock and posts the cast cleanup to the main thread.
 */
package com.lanvobex.audioplayer.output.cc;

import shared.BaseDevice;
import shared.BaseSession;
import shared.CastAccess;
import shared.CastCallbacks;
import shared.CastDeviceSession;
import shared.CastHttpServer;
import shared.CastSessionManager;
import shared.CastWsServer;
import shared.LoadOptions;
import shared.MediaClient;
import shared.OutputActions;
import shared.PipelineCore;
import shared.SessionListener;
import shared.SessionService;
import shared.SocketServerBase;
import shared.ThreadChecks;
import shared.TrackFormat;
import shared.TrackInfo;
import shared.WsConnection;
import shared.WsHandshake;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.images.WebImage;
import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.plugin.InternalPluginService;
import com.lanvobex.audioplayer.plugin.NativePluginInfo;
import com.lanvobex.audioplayer.plugin.OutputInternalHelper;
import com.lanvobex.audioplayer.processing.Pipeline2;
import com.lanvobex.equalizer.R;
import com.lanvobex.utils.Utils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the plugin, pipeline-aware and bus-subscriber roles, so one instance receives
 * pipeline messages, bus messages and the native callbacks bound through native_register.
 */
public class CcPluginService extends InternalPluginService implements InternalPluginService.Described, InternalPluginService.Configurable,
                                                                      InternalPluginService.PipelineAware, MsgBus.MsgBusSubscriber
{
	/**
	 * Guards the two server references, nativeRef and the address reset in resetState, so
	 * onFlush's broadcast cannot overlap a server being stopped.
	 */
	protected final Object stateLock = new Object();
	/**
	 * Bound to the main looper; cast session calls here are checked with
	 * ThreadChecks.checkMainThread, so work arriving on server threads is posted through this
	 * handler.
	 */
	protected final Handler mainHandler = new Handler(Looper.getMainLooper());
	
	/**
	 * Starts as MsgBus.EMPTY so posts made before connectSession assigns the real bus need no null
	 * check.
	 */
	protected MsgBus mainBus = MsgBus.EMPTY;
    protected StateBus stateBus;
    protected MsgBus castMsgBus;
	
	/**
	 * Read from pipeline parameter 4101 on each load, sent to the receiver in INIT and added into
	 * getOutputLatencyMs.
	 */
	private int outputBufMs;
	/**
	 * Set by the remote media listener once the receiver reports playing or paused; one of the
	 * four conditions tryStartPlayback waits for.
	 */
	protected boolean mediaReady;
	/**
	 * Makes tryStartPlayback apply the current output command only once per load; cleared on each
	 * pipeline load.
	 */
	private boolean loadRequested;
	
	private String ip;
	private int httpPort;
	private int wsPort;
	private int sampleRate;
	private int sampleFormat;
	private boolean forceAa;
	
	/**
	 * True once the WebSocket server has started and its port is known; connectSession returns
	 * early without it unless useChannel is set.
	 */
	protected boolean webReady;
	protected boolean clientConnected; // ws client
	/**
	 * Set when the receiver answers INIT with an INITED message; cleared on each load.
	 */
	private boolean inited;
	
	protected CastWsServer wsServer;
	private CastHttpServer httpServer;
	private WifiManager.WifiLock wifiLock;
	
	protected CastAccess castContext;
	protected SessionListener<BaseSession> sessionListener;
	protected MediaClient.Listener remoteListener;
	protected MediaClient remoteMediaClient;
	private CastCallbacks.Listener volumeListener;
	
	/**
	 * Selects the cast message channel instead of the WebSocket server for flushes, commands and
	 * INIT; cleared by resetState and on each load.
	 */
	protected boolean useChannel;

	private Pipeline2 pipeline;
	/**
	 * Guards the pipeline field, which handleInited reads when the receiver reports its buffer
	 * watermark.
	 */
	private Object pipelineLock = new Object();
	
	/**
	 * Native output context from pipeline parameter 4096; zero means nothing is registered, so
	 * stopPlayback skips unregistering.
	 */
	private long outputCtxPtr;
	private NativeRef nativeRef;
	/**
	 * Counter created fresh on each load and shared with both servers; notifyBytes adds the byte
	 * counts the receiver reports and wakes a thread waiting on it.
	 */
	private AtomicInteger pendingBytes;
	
	public CcPluginService(Context context, NativePluginInfo nativePluginInfo)
	{
		super(context, nativePluginInfo);
	}
	
	@Override
	public final InternalPluginService.Configurable.Params getParams()
	{
		return new InternalPluginService.Configurable.Params(1000, 4 * 1000, 30, -1, -1, -1, -1, false);
	}
	
	@Override
	public final CharSequence getDescription()
	{
		return "Direct PCM Streaming";
	}
	
	@Override
	public final CharSequence getSampleRateInfo(int sampleRate)
	{
		return OutputInternalHelper.formatSampleRateInfo(context, sampleRate);
	}
	
	/**
	 * Before any load outputBufMs is 0 and this reports 200 ms; with a 300 ms output buffer it
	 * reports 500 ms.
	 */
	@Override
	public final int getOutputLatencyMs(int sampleRate)
	{
		return outputBufMs + 50 + 150; // the output buffer plus fixed streaming delays, all in ms
	}
	
	/**
	 * Starts a cast session from an intent that carries the route extras. Nothing happens when
	 * CastAccess.of returns null, the intent has no extras or there is no route id. A toast naming
	 * the device is shown unless the no-toast flag is set. The route id extra is then removed, so
	 * handing the same intent in again finds no route id and does nothing.
	 */
	public static void onCastIntent(Context context, Intent intent)
	{
		CastAccess castContext = CastAccess.of(context);
		try
		{
			if(castContext != null)
			{
				CastSessionManager sessionManager = castContext.getSessionManager();
				try
				{
					Bundle extras = intent.getExtras();
					if(extras != null)
					{
						String routeId = extras.getString("CAST_INTENT_TO_CAST_ROUTE_ID_KEY");
						if(routeId != null)
						{
							String deviceName = extras.getString("CAST_INTENT_TO_CAST_DEVICE_NAME_KEY");
							if(!extras.getBoolean("CAST_INTENT_TO_CAST_NO_TOAST_KEY"))
							{
								String message = sessionManager.context.getString(com.google.android.gms.cast.framework.R.string.D, deviceName);
								Toast.makeText(sessionManager.context, message,
											   Toast.LENGTH_SHORT).show();
							}
							sessionManager.service.startSession(new Bundle(extras));
							intent.removeExtra("CAST_INTENT_TO_CAST_ROUTE_ID_KEY");
						}
					}
				}
				catch(RemoteException e)
				{
					// Only a RemoteException from the session service is logged here; any other
					// Throwable reaches the outer handler.
					CastSessionManager.LOG.error(e, "Unable to call %s on %s.", "startSession", SessionService.class.getSimpleName());
				}
			}
		}
		catch(Throwable th)
		{
			Log.e(" CcPluginService", "", th);
		}
	}
	
	@Override
	public final void cleanup()
	{
		super.cleanup();
	}
	
	/**
	 * Ends the streaming session. With stop false the current cast session is also ended and
	 * cast_session_active is posted; with stop true the cast session stays open. The servers are
	 * stopped right away on the calling thread through resetState, and nativeRef is cleared under
	 * stateLock. Listener removal, the remote stop and the WiFi lock release are posted to the
	 * main thread, where the cast calls' main-thread checks pass.
	 */
	protected final void releaseSession(final boolean stop)
	{
		resetState();
		synchronized(stateLock)
		{
			nativeRef = null;
		}

		Runnable run = new Runnable()
		{
			@Override
			public final void run()
			{
				if(stateBus != null)
				{
					stateBus.getStateMsgBus().unsubscribe(CcPluginService.this);
				}
				if(castMsgBus != null)
				{
					castMsgBus.unsubscribe(CcPluginService.this);
				}
				
				// The field is read into a local, then cleared once the stop with the base custom
				// data is sent and the listener is detached, so a later load registers a fresh
				// listener.
				MediaClient remoteMediaClient = CcPluginService.this.remoteMediaClient;
				if(remoteMediaClient != null)
				{
					remoteMediaClient.stop(getBaseJson());
					if(remoteListener != null)
					{
						remoteMediaClient.removeListener(remoteListener);
						remoteListener = null;
					}
					CcPluginService.this.remoteMediaClient = null;
				}
				if(castContext != null)
				{
					CastSessionManager sessionManager = castContext.getSessionManager();
					if(sessionListener != null)
					{
						sessionManager.removeListener(sessionListener);
						sessionListener = null;
					}
					CastDeviceSession session = sessionManager.getCurrentSession();
					if(session != null)
					{
						try
						{
							// The namespace callbacks are removed only when the session still has
							// an API client; a thrown IOException is logged and cleanup continues.
							ThreadChecks.checkMainThread("Must be called from the main thread.");
							if(session.apiClient != null)
							{
								session.castApi.removeMessageCallbacks(session.apiClient, "urn:x-cast:com.lanvobex.audioplayer");
							}
						}
						catch(IOException e)
						{
							Log.e(" CcPluginService", "", e);
						}
						if(volumeListener != null)
						{

							try
							{
								CastCallbacks.Listener listener = volumeListener;
								ThreadChecks.checkMainThread("Must be called from the main thread.");
								if(listener != null)
								{
									session.castListeners.remove(listener);
								}
							}
							catch(Exception e)
							{
								Log.e(" CcPluginService", "", e);
							}
							volumeListener = null;
						}
						// Only a full release ends the cast session; a stop keeps the device
						// connected for the next load.
						if(!stop)
						{
							sessionManager.endCurrentSession(true);
						}
					}
				}
				// Cleared even when there was no current session, so registerVolumeListener never
				// tries to remove a listener left from an earlier session.
				volumeListener = null;
				
				if(!stop)
				{
					// Posts cast_session_active with argument 5 and no device object, the same
					// message handleInited dispatches with a device description.
					mainBus.post(R.id.cast_session_active, 5, 0, null);
				}
				if(wifiLock != null)
				{
					try
					{
						// Release errors are logged and the field is still cleared, so the next
						// continueSessionLoad creates a new lock.
						wifiLock.release();
					}
					catch(Throwable th)
					{
						Log.e(" CcPluginService", "", th);
					}
					wifiLock = null;
				}
			}
		};
		mainHandler.post(run);
	}
	
	/**
	 * Stops both servers, waiting up to 1000 ms each; errors are logged and not thrown, so the
	 * remaining fields are still reset. webReady is cleared only when a WebSocket server existed.
	 * It also runs at the start of every load, so a second load message stops the servers of the
	 * first.
	 */
	private void resetState()
	{
		synchronized(stateLock)
		{
			if(httpServer != null)
			{
				try
				{
					httpServer.stop(1000L);
				}
				catch(Throwable th)
				{
					Log.e(" CcPluginService", "", th);
				}
				httpServer = null;
			}
			if(wsServer != null)
			{
				try
				{
					wsServer.stop(1000);
				}
				catch(Throwable th)
				{
					Log.e(" CcPluginService", "", th);
				}
				wsServer = null;
				webReady = false;
			}
			useChannel = false;
			httpPort = 0;
			ip = null;
			wsPort = 0;
		}
	}
	
	/**
	 * Ignores messages from other pipeline types or from pipelines whose output is another plugin.
	 * 16 sets up a new stream, 17 stops and ends the cast session, and 18 stops but keeps the cast
	 * session.
	 */
	@Override
	public final void onPipelineMsg(int what, PipelineCore sender)
	{
		if(!(sender instanceof Pipeline2))
		{
			return;
		}
		
		Pipeline2 pipeline = (Pipeline2)sender;
		if(pipeline.output.plugin != pluginInfo)
		{
			return;
		}
		
		switch(what)
		{
			case 16: // pipeline load
			{
				synchronized(pipelineLock)
				{
					// Stored first, so handleInited can reach this pipeline even while the setup
					// below is still running.
					this.pipeline = pipeline;
				}
				
				resetState();

				// Parameter 4096 holds the native output context; 0 or Long.MIN_VALUE is treated
				// as missing. It is handed to native_register before the other checks run.
				outputCtxPtr = pipeline.getLongParam(3, 4096, 0);
				if(outputCtxPtr == 0 || outputCtxPtr == Long.MIN_VALUE)
				{
					Log.e(" CcPluginService", "handlePipelineLoad !mOutputCtxPtr", new Exception());
					releaseSession(false);
					return;
				}
				native_register(outputCtxPtr, this);

				long nativeRefPtr = pipeline.getLongParam(3, 4097, 0);
				if(nativeRefPtr == 0 || nativeRefPtr == Long.MIN_VALUE)
				{
					Log.e(" CcPluginService", "handlePipelineLoad !nativeRefPtr=" + nativeRefPtr, new Exception());
					releaseSession(false);
					return;
				}
				
				// Each following parameter must be positive; any failure logs with a stack trace
				// and calls releaseSession(false), which ends the cast session.
				int packetFrames = pipeline.getIntParam(3, 4099);
				if(packetFrames <= 0)
				{
					Log.e(" CcPluginService", "handlePipelineLoad !packetFrames=" + packetFrames, new Exception());
					releaseSession(false);
					return;
				}
				
				int packetBytes = pipeline.getIntParam(3, 4100);
				
				if(packetBytes <= 0)
				{
					Log.e(" CcPluginService", "handlePipelineLoad !packetBytes=" + packetBytes, new Exception());
					releaseSession(false);
					return;
				}
				
				outputBufMs = pipeline.getIntParam(3, 4101);
				if(outputBufMs <= 0)
				{
					Log.e(" CcPluginService", "handlePipelineLoad !outputBufMs=" + outputBufMs, new Exception());
					releaseSession(false);
					return;
				}
				
				sampleRate = pipeline.getIntParam(3, 1);
				sampleFormat = pipeline.getIntParam(3, 4102);
				
				// Only sample formats 1, 20 and 3 pass; for example rate 48000 with format 20
				// continues, while format 2 or rate 0 fails.
				if(sampleRate <= 0 || (sampleFormat != 1
					&& sampleFormat != 20
					&& sampleFormat != 3))
				{
					Log.e(" CcPluginService", "handlePipelineLoad FAIL mSampleRate=" + sampleRate + " mSampleFormat=" + sampleFormat);
					releaseSession(false);
					return;
				}
				
				NativeRef nativeRef = new NativeRef(nativeRefPtr);
				
				synchronized(stateLock)
				{
					this.nativeRef = nativeRef;
				}
				
				// Prefers the first non-loopback IPv4 address and falls back to IPv6 only when
				// none is found.
				String ip = findLocalAddress(true);
				if(Utils.isEmpty(ip))
				{
					ip = findLocalAddress(false);
				}
				
				if(Utils.isEmpty(ip))
				{
					Log.e(" CcPluginService", "Can't obtain device ip");
					releaseSession(false);
					return;
				}
				
				// Readiness flags are reset so tryStartPlayback waits for a fresh INITED reply,
				// client connection and media status on this load.
				webReady = false;
				loadRequested = false;
				inited = false;
				clientConnected = false;

				Context ctx = context.getApplicationContext();
				// Preferences come from the application context's service lookup; the force flag
				// key is built from the output's preference prefix.
				SharedPreferences prefs = (SharedPreferences)ctx.getSystemService("__SharedPrefs");
				String keyBase = OutputActions.prefPrefix("com.lanvobex.audioplayer/output.cc", "chromecast");
				
				useChannel = false;
				forceAa = prefs.getBoolean(keyBase + "cc_force_aa", false);
				pendingBytes = new AtomicInteger();
				// Stored in the field at once, so a failing start can still be stopped and
				// resetState sees it.
				CastHttpServer httpServer = this.httpServer = new CastHttpServer(context, nativeRef, ip, packetBytes, sampleRate, sampleFormat, pendingBytes);
				try
				{
					httpServer.start();
				}
				catch(Exception e)
				{
					Log.e(" CcPluginService", "Failed to start web server", e);
					
					httpServer.stop(1000);
					this.httpServer = null;
					releaseSession(false);
					return;
				}
				
				// The real bound port is used in every URL; -1 when the server has no socket.
				httpPort = httpServer.serverSocket == null ? -1 : httpServer.serverSocket.getLocalPort();

				this.ip = ip;
				wsPort = 0;
				// Logo URL served by the HTTP server on the same address and port.
				String logoAddress = "http://" + ip + ":" + httpPort + "/cc/black_poweramp_logo.png";
				httpServer.logoUrl = logoAddress;
				
				if(!useChannel)
				{
					CastWsServer wsServer = null;
					try
					{
						// The WebSocket server binds to the same address at httpPort + 1, for
						// example 40000 gives 40001. If httpPort is -1 the port is 0, and
						// onServerStarted reads the port the system assigned.
						InetSocketAddress wsAddress = new InetSocketAddress(ip, httpPort + 1);
						wsServer = this.wsServer = new CastWsServer(wsAddress, packetBytes, pendingBytes)
						{
							// Runs on the server's thread; onServerStarted records the port and
							// posts connectSession to the main thread.
							@Override
							public void onStart()
							{
								super.onStart();
								onServerStarted();
							}

							@Override
							public void onError(WsConnection client, Exception ex)
							{
								super.onError(client, ex);
								// A null client marks a server-level error rather than a single
								// connection failing, and that ends the whole session.
								if(client == null)
								{
									onServerError();
								}
							}

							@Override
							public void onOpen(WsConnection conn, WsHandshake message)
							{
								super.onOpen(conn, message);
								onClientConnected();
							}

							@Override
							public void onClose(WsConnection client, int closeCode, String reason, boolean remote)
							{
								super.onClose(client, closeCode, reason, remote);
								// Close code 1006 is the WebSocket abnormal closure; a client
								// dropping that way stops playback through the main bus on the
								// main thread.
								if(client != null && closeCode == 1006)
								{
									mainHandler.post(new Runnable()
									{
										@Override
										public final void run()
										{
											mainBus.postFrom(null, R.id.notif_stop, 0, 0, null);
										}
									});
								}
							}
						};
						
						// Throws if the server already has a selector thread; the catch below
						// turns that into a failed load.
						if(wsServer.selectorThread != null)
						{
							throw new IllegalStateException(wsServer.getClass().getName() + " can only be started once.");
						}
						// The server runs on its own thread; its onStart callback drives the rest
						// of the session setup.
						new Thread(wsServer).start();
					}
					catch(Exception ex)
					{
						// On failure the half-started server is stopped, the field cleared and the
						// cast session ended.
						Log.e(" CcPluginService", "Failed to start ws server", ex);
						if(wsServer != null)
						{
							try
							{
								wsServer.stop(1000);
							}
							catch(InterruptedException e)
							{
								Log.e(" CcPluginService", "", e);
							}
						}
						this.wsServer = null;
						
						releaseSession(false);
						
						return;
					}
				}
				else
				{
					// With the ws server, connectSession() is called from onServerStarted()
					mainHandler.post(new Runnable()
					{
	                    @Override
	                    public final void run()
	                    {
							connectSession();
						}
					});
				}
				
				break;
			}
			case 17:
			{
				stopPlayback(false);
				break;
			}
			case 18:
			{
				stopPlayback(true);
				break;
			}
		}
	}
	
	/**
	 * Releases the session, then unregisters this instance from the native context by passing null
	 * and clears the stored pipeline.
	 */
	private void stopPlayback(boolean disconnect)
	{
		releaseSession(disconnect);
		
		if(outputCtxPtr != 0)
		{
			native_register(outputCtxPtr, null);
			outputCtxPtr = 0;
		}

		synchronized(pipelineLock)
		{
			this.pipeline = null;
		}
	}
	
	/**
	 * Runs on the WebSocket server's thread. A port of 0 in the bound address means the system
	 * chose it, so the real port is read from the server channel. wsPort is written before the
	 * runnable is posted, so continueSessionLoad on the main thread sees the final value.
	 */
	protected final void onServerStarted()
	{
		SocketServerBase server = wsServer;
		if(server == null)
		{
			return;
		}
		
		InetSocketAddress address = server.getAddress();
		int port = address.getPort();
		
		if(port == 0 && server.serverChannel != null)
		{
			port = server.serverChannel.socket().getLocalPort();
		}
		
		wsPort = port;

		mainHandler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				webReady = true;
				connectSession();
			}
		});
	}
	
	protected final void onServerError()
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				// Posted to the main thread because releaseSession may run cast calls that check
				// for it.
				releaseSession(false);
			}
		});
	}
	
	protected final void onClientConnected()
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				clientConnected = true;
			}
		});
	}

	/**
	 * Starts the stream only when all of these hold: no start was requested yet this load, a
	 * WebSocket client is connected or useChannel is set, INITED was received and the media client
	 * reported playing or paused. Only the remote status listener calls this, so if INITED arrives
	 * after the last such status, the start waits for the next status update.
	 */
	protected final void tryStartPlayback()
	{
		StateBus stateBus = this.stateBus;
		if(stateBus == null)
		{
			return;
		}
		if(loadRequested || !clientConnected && !useChannel || !inited || !mediaReady)
		{
			return;
		}
		
		loadRequested = true;
		// Applies whatever the player's current output state is, so a paused player stays paused
		// on the receiver.
		applyCommand(stateBus.getIntState(R.id.output_state));
	}
	
	/**
	 * Attaches to the current cast session on the main thread. It returns quietly when there is no
	 * HTTP server, or when the WebSocket server is not ready and useChannel is off. The buses are
	 * subscribed before the session state is checked. A connected session continues at once; a
	 * connecting one waits for a resume; any other state is only logged.
	 */
	protected final void connectSession()
	{
		CastHttpServer httpServer = this.httpServer;
		
		if(httpServer == null || !webReady && !useChannel)
		{
			return;
		}
		
		castContext = Utils.nonNull(CastAccess.of(context));
		
		CastSessionManager sessionManager = castContext.getSessionManager();
		final CastDeviceSession session = sessionManager.getCurrentSession();
		
		if(session == null)
		{
			Log.e(" CcPluginService", "Failed to get cast session");
			// A missing session ends the release path with releaseSession(false).
			releaseSession(false);
			return;
		}
		
		stateBus = StateBus.Helper.fromContextMainThOrThrow(context, R.id.bus_state);
		stateBus.getStateMsgBus().subscribe(this);
		
		mainBus = MsgBus.Helper.fromContextOrThrow(context, R.id.bus_main);
		
		castMsgBus = MsgBus.Helper.fromContextOrThrow(context, R.id.bus_cast);
		castMsgBus.subscribe(this);
		
		if(session.isConnected())
		{
			continueSessionLoad();
		}
		else if(session.isConnecting())
		{
			// Session is still connecting; continueSessionLoad() is called from the listener once it resumes.
			if(sessionListener == null)
			{
				// Started, ending and ended sessions get a stop request; a resume continues the
				// load, and continueSessionLoad then removes this listener.
				sessionListener = new SessionListener<BaseSession>()
				{
					@Override
					public final void onSessionStarting()
					{
					}
					
					@Override
					public final void onSessionStarted(BaseSession session)
					{
						if(session instanceof CastDeviceSession)
						{
							requestStop((CastDeviceSession)session);
						}
					}
					
					@Override
					public final void onSessionResumed(BaseSession session)
					{
						continueSessionLoad();
					}
					
					@Override
					public final void onSessionEnding(BaseSession session)
					{
                        if(session instanceof CastDeviceSession)
                        {
                            requestStop((CastDeviceSession)session);
                        }
					}
					
					@Override
					public final void onSessionEnded(BaseSession session)
					{
						if(session instanceof CastDeviceSession)
						{
                            requestStop((CastDeviceSession)session);
						}
					}
					
					@Override
					public final void onSessionStartFailed()
					{
					}
					
					@Override
					public final void onSessionSuspended()
					{
					}
				};
			}
			
			// Registering session listeners requires the main thread.
			ThreadChecks.checkMainThread("Must be called from the main thread.");
			sessionManager.addListener(sessionListener, BaseSession.class);
		}
		else
		{
			Log.e(" CcPluginService", "Bad cast session state");
		}
	}

	/**
	 * Installs the handler for text from the receiver on the custom namespace. A message starting
	 * with a digit is parsed as a decimal byte count, so "4096" calls notifyBytes(4096). A
	 * digit-led message that fails to parse falls through to JSON parsing. JSON messages are
	 * dispatched on their "msg" field, and unknown values are ignored. A JSON object without "msg"
	 * throws JSONException, which is logged.
	 */
	private void subscribeMessages(CastDeviceSession session)
	{
		try
		{
			CastCallbacks.MessageCallback messageCallback = new CastCallbacks.MessageCallback()
			{
                @Override
                public final void onMessage(String message)
                {
					if(Utils.notEmpty((CharSequence)message))
					{
						try
						{
							if(message.length() > 0 && Character.isDigit(message.charAt(0)))
							{
								try
								{
									int sentBytes = Integer.parseInt(message, 10);
									notifyBytes(sentBytes);
									return;
								}
								catch(NumberFormatException e)
								{
									Log.e(" CcPluginService", "", e);
								}
							}
							
							JSONObject json = new JSONObject(message);
							String msgString = json.getString("msg");
							if(Utils.notEmpty((CharSequence)msgString))
							{
								switch(msgString)
								{
									case "REPEAT":
									{
										handleRepeat(json);
										break;
									}
									case "SHUFFLE":
									{
										handleShuffle(json);
										break;
									}
									case "PREV":
									{
										handlePrev();
										break;
									}
									case "NEXT":
									{
										handleNext();
										break;
									}
									case "STOP":
									{
										handleStop();
										break;
									}
									case "PAUSE":
									{
										handlePause();
										break;
									}
									case "RESUME":
									{
										handlePlay();
										break;
									}
									case "SEEK":
									{
										handleSeek(json);
										break;
									}
									case "INITED":
									{
										handleInited(json);
										break;
									}
									default:
									{
										break;
									}
								}
							}
						}
						catch(JSONException e)
						{
                            Log.e(" CcPluginService", "message=" + message, e);
						}
					}
				}
			};
			
			// Callbacks are set only while the session has an API client; otherwise no receiver
			// messages arrive.
			ThreadChecks.checkMainThread("Must be called from the main thread.");
			if(session.apiClient != null)
			{
				session.castApi.setMessageCallbacks(session.apiClient, "urn:x-cast:com.lanvobex.audioplayer", messageCallback);
			}
		}
		catch(IOException e)
		{
			Log.e(" CcPluginService", "", e);
		}
	}

	/**
	 * Adds the count under the counter's own monitor, then notify wakes one thread waiting on that
	 * object. Before the first load the counter is null and the count is dropped.
	 */
	protected final void notifyBytes(int count)
	{
		AtomicInteger sentBytes = this.pendingBytes;
		if(sentBytes != null)
		{
			synchronized(sentBytes)
			{
				sentBytes.addAndGet(count);
				sentBytes.notify();
			}
		}
	}

	protected final void handleRepeat(JSONObject json)
	{
		// A missing field gives 0, which is posted as is.
		int repeat = json.optInt("repeat", 0);
		mainBus.postFrom(this, R.id.pf_cmd_set_repeat, repeat, 0, null);
	}

	protected final void handleShuffle(JSONObject json)
	{
		int shuffle = json.optInt("shuffle", 0);
		mainBus.postFrom(this, R.id.pf_cmd_set_shuffle, shuffle, 0, null);
	}

	protected final void handlePrev()
	{
		mainBus.postFrom(this, R.id.pf_cmd_prev, 0, 0, null);
	}

	protected final void handleNext()
	{
        mainBus.postFrom(this, R.id.pf_cmd_next, 0, 0, null);
	}

	protected final void handleStop()
	{
        mainBus.postFrom(this, R.id.notif_stop, 0, 0, null);
	}

	protected final void handlePause()
	{
		mainBus.postFrom(this, R.id.notif_pause, 0, 0, null);
	}

	protected final void handlePlay()
	{
		mainBus.postFrom(this, R.id.notif_play, 0, 0, null);
	}

	/**
	 * Handles the receiver's INITED reply. inited is set only when a current session exists. A
	 * positive low_watermark_s is turned into milliseconds, rounding up, and routed to the
	 * pipeline's native side as message 2. A description of the device and its reported features
	 * is then built, and cast_session_active is dispatched with it, or with null when the session
	 * has no device.
	 */
	protected final void handleInited(JSONObject json)
	{
		CastAccess castContext = this.castContext;
		if(castContext == null)
		{
			return;
		}
		
		CastSessionManager sessionManager = castContext.getSessionManager();
		if(sessionManager == null)
		{
			return;
		}
		
		CastDeviceSession session = sessionManager.getCurrentSession();
		if(session == null)
		{
			return;
		}
		
		inited = true;
		
		BaseDevice castDevice = null;

		float bufferSec = (float)json.optDouble("low_watermark_s", 0);
		if(bufferSec > 0)
		{
			Pipeline2 pipeline;
			synchronized(pipelineLock)
			{
				pipeline = this.pipeline;
			}
			if(pipeline != null)
			{
				// Rounds up to whole milliseconds, for example 0.25 s gives 250 and 0.2501 s gives
				// 251.
				int delayMs = (int)Math.ceil(bufferSec * 1000);
				// The native pointer is checked and used under the pipeline's inner lock, so it
				// cannot change between the check and the call.
				synchronized(pipeline.mInnerLock)
				{
					if(pipeline.nativePtr != 0)
					{
						boolean queued = pipeline.native_route_msg(pipeline.nativePtr, 0, 2, 0, delayMs);
						if(!queued)
						{
							Log.e("Pipeline2", "Failed to queue plugin msg: ret=" + queued + " plugin=" + pipeline.plugins.describe(0) + " msgID=2 flags=0x" + Integer.toHexString(0) + " p1=" + delayMs);
						}
					}
					else
					{
						Log.e("Pipeline2", "failed queueMessage(IIII) - no pipeline yet");
					}
				}
			}
		}
		
		CastDevice device = session.getCastDevice();
		if(device != null)
		{
			String name = device._ׅ.toString();
			// A leading slash is stripped so the text starts with the address itself.
			if(name.startsWith("/"))
			{
				name = name.substring(1);
			}
			
			StringBuilder builder = new StringBuilder();
			builder.append(device.D).append(' ').append(name);
			builder.append('\n');
			
			boolean hiResAudio = json.optBoolean("hi_res_audio_supported", false);
			boolean display = json.optBoolean("display_supported", false);
			
			// Each feature line uses the cc_support_str format with the feature name and a
			// lowercased yes or no.
			builder.append(String.format(context.getString(R.string.cc_support_str), context.getString(R.string.hi_res_audio), (hiResAudio ? context.getString(R.string.yes) : context.getString(R.string.no)).toLowerCase(Locale.getDefault())));
			builder.append('\n');
			builder.append(String.format(context.getString(R.string.cc_support_str), context.getString(R.string.display), (display ? context.getString(R.string.yes) : context.getString(R.string.no)).toLowerCase(Locale.getDefault())));
			String userAgent = json.optString("user_agent", context.getString(R.string.unknown));
			if(userAgent != null)
			{
				builder.append('\n');
				builder.append(userAgent);
			}
			
			castDevice = new BaseDevice(5, device._ׅ_2, builder.toString());
		}
		
		mainBus.dispatchFrom(this, R.id.cast_session_active, 5, 0, castDevice);
	}

	protected final void handleSeek(JSONObject json)
	{
		// A missing or negative position is ignored; otherwise the seek is posted with 1 as the
		// second argument.
		int posMs = json.optInt("pos_ms", -1);
		if(posMs >= 0)
		{
			mainBus.postFrom(this, R.id.pf_cmd_seek, posMs, 1, null);
		}
	}
	
	/**
	 * Sends raw JSON text on the app's custom cast namespace, the same one subscribeMessages
	 * listens on.
	 */
	protected static void sendJson(CastDeviceSession session, JSONObject json)
	{
		session.sendMessage("urn:x-cast:com.lanvobex.audioplayer", json.toString());
	}
	
	/**
	 * Asks the session controller to change to state 1; failures are only logged. It is called
	 * before each load and from the session listener callbacks.
	 */
	protected static void requestStop(CastDeviceSession session)
	{
		try
		{
			session.controller.setState(1);
		}
		catch(Throwable th)
		{
			Log.e(" CcPluginService", "", th);
		}
	}
	
	/**
	 * Runs on the main thread once the session is connected. It removes any pending session
	 * listener, checks the media client, address and ports, then reads the volume and holds a WiFi
	 * lock. Next it hooks receiver messages and volume changes, sends INIT and loads the current
	 * track, if any. Any check failure ends the session.
	 */
	protected final void continueSessionLoad()
	{
		final CastAccess castContext = this.castContext;
		if(castContext == null)
		{
			return;
		}
		
		CastSessionManager sessionManager = castContext.getSessionManager();
		CastDeviceSession session = sessionManager.getCurrentSession();
		if(sessionListener != null)
		{
			sessionManager.removeListener(sessionListener);
			sessionListener = null;
		}
		
		MediaClient remoteMediaClient = session.getMediaClient();
		if(remoteMediaClient == null)
		{
			Log.e(" CcPluginService", "continueSessionLoadOnGuiThread FAIL !remoteMediaClient");
			releaseSession(false);
			return;
		}
		
		// wsPort stays 0 until onServerStarted runs, so without a channel the load cannot continue
		// before the server is up.
		if(Utils.isEmpty(ip) || httpPort == 0 || (wsPort == 0 && !useChannel))
		{
			Log.e(" CcPluginService", "continueSessionLoadOnGuiThread FAIL !mIp=" + ip + " !mPort=" + httpPort + " !mWSPort=" + wsPort);
			releaseSession(false);
			return;
		}
		
		requestStop(session);
		updateVolume(session);
		
		WifiManager.WifiLock wifiLock = this.wifiLock;
		
		if(wifiLock == null)
		{
			try
			{
				WifiManager wifiService = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				// A high-performance, non-reference-counted lock, so a single release in
				// releaseSession frees it however often acquire ran.
				wifiLock = wifiService.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Poweramp Cast");
				this.wifiLock = wifiLock;
				
				if(wifiLock != null)
				{
					wifiLock.setReferenceCounted(false);
				}
			}
			catch(Throwable th)
			{
				Log.e(" CcPluginService", "", th);
			}
		}
		
		if(wifiLock != null)
		{
			try
			{
				wifiLock.acquire();
			}
			catch(Throwable th)
			{
				Log.e(" CcPluginService", "", th);
			}
		}

		// Stored only after the checks pass; loadTrack and the status listener read it from this
		// field.
		this.remoteMediaClient = remoteMediaClient;
		
		subscribeMessages(session);
		
		registerVolumeListener(session);
		
		// INIT tells the receiver the buffer length, sample rate and format, the HTTP base URI and
		// either the channel flag or the WebSocket URI to connect to.
		JSONObject json = new JSONObject();
		try
		{
			json.put("msg", "INIT");
			json.put("output_buf_ms", outputBufMs);
			json.put("sample_rate", sampleRate);
			json.put("sample_fmt", sampleFormat);
			json.put("build", BaseApplication.getBuild((Application)Utils.getApp(context, Application.class)));
			json.put("uri", "http://" + ip + ":" + httpPort);
			json.put("force_cc_aa", forceAa);
			if(useChannel)
			{
				json.put("use_channel", true);
			}
			else
			{
				json.put("ws_uri", "ws://" + ip + ":" + wsPort + "/");
			}
		}
		catch(JSONException e)
		{
			// ignore
		}
		
		sendJson(session, json);
		
		// Registered after INIT is sent; its status updates set mediaReady and try to start
		// playback.
		registerRemoteListener(remoteMediaClient);

		if(stateBus != null)
		{
            TrackInfo track = (TrackInfo)stateBus.getObjectState(R.id.cur_track);
			if(track != null)
			{
				// With no current track nothing is loaded, so no playing or paused status arrives
				// and playback does not start.
				loadTrack(track);
			}
		}
	}
	
	/**
	 * Adds the status listener once; releaseSession removes it and clears the field so the next
	 * session adds a new one.
	 */
	private void registerRemoteListener(MediaClient remoteMediaClient)
	{
		if(remoteListener == null)
		{
			remoteListener = new MediaClient.Listener()
			{
                @Override
                public final void onStatusUpdated()
                {
					MediaClient remoteMediaClient = CcPluginService.this.remoteMediaClient;
					if(remoteMediaClient != null)
					{
						int playerState = remoteMediaClient.getPlayerState();
						if(playerState == MediaStatus.PLAYER_STATE_PLAYING || playerState == MediaStatus.PLAYER_STATE_PAUSED)
						{
							mediaReady = true;
							tryStartPlayback();
						}
					}
				}
			};
			remoteMediaClient.addListener(remoteListener);
		}
	}
	
	private void registerVolumeListener(final CastDeviceSession session)
	{
		// Forwards receiver volume changes to the main bus. A listener from an earlier load is removed first.
		if(volumeListener != null)
		{
			session.castListeners.remove(volumeListener);
		}
		volumeListener = new CastCallbacks.Listener()
		{
			@Override
			public final void onVolumeChanged()
			{
				updateVolume(session);
			}
		};
		session.addCastListener(volumeListener);
	}

	/**
	 * Loads the HTTP server's /wav stream into the receiver, paused, at the player's current
	 * position in seconds clamped to zero. The duration is rounded to the nearest second: 61499 ms
	 * gives 61 s and 61500 ms gives 62 s. Shuffle and repeat go in the custom data only when
	 * nonzero. Autoplay is off, so the stream starts through applyCommand.
	 */
	private void loadTrack(TrackInfo track)
	{

		final MediaClient remoteMediaClient = this.remoteMediaClient;
		if(remoteMediaClient == null)
		{
			Log.e(" CcPluginService", "loadTrackIntoCC IGNORE !mRemoteMediaClient");
			return;
		}
		
		if(Utils.isEmpty(ip) || httpPort == 0)
		{
			Log.e(" CcPluginService", "loadTrackIntoCC !mIp=" + ip + " !mPort=" + httpPort, new Exception());
			return;
		}

		StateBus stateBus = this.stateBus;
		if(stateBus == null)
		{
			return;
		}
		
		MediaMetadata metadata = buildMetadata(track, stateBus.getStringState(R.id.cur_track_text), false);
		
		String audioUrl = "http://" + ip + ":" + httpPort + "/wav";
		
		int pos = Math.max(0, stateBus.getIntState(R.id.cur_pos_sec));
		
		int durationSec = (int)((track.getDurationMs() + 500f) / 1000);

		JSONObject customData = new JSONObject();
		
		int shuffle = stateBus.getIntState(R.id.state_shuffle);
		int repeat = stateBus.getIntState(R.id.state_repeat);
		try
		{
			if(shuffle != 0)
			{
				customData.put("shuffle", shuffle);
			}
			if(repeat != 0)
			{
				customData.put("repeat", repeat);
			}
		}
		catch(JSONException e)
		{
			Log.e(" CcPluginService", "", e);
		}
		
		final MediaInfo mediaInfo = new MediaInfo.Builder(audioUrl)
			.setContentType("audio/wav")
			._ׅ().
			setMetadata(metadata)
			.setStreamDuration(durationSec * 1000).
			_ׅ;

			LoadOptions.Builder options = new LoadOptions.Builder();
			options.autoplay = false;
			options.playPosition = pos;
			options.customData = customData;
				
		remoteMediaClient.load(mediaInfo, options.build());
	}
	
	/**
	 * Builds the music metadata the receiver shows, plus underscore-prefixed custom keys. A cover
	 * image is added only when the track yields a cover key, at /aa/<key>/<id> on the HTTP server.
	 * With timeInUrl the current time is appended as a query, so each call gives a new URL and the
	 * receiver fetches the image again.
	 */
	private MediaMetadata buildMetadata(TrackInfo track, String nextTrackText, boolean timeInUrl)
	{
		MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
		
		String unique = TrackFormat.coverKey(track.path);
		
		if(unique != null)
		{
			String coverUrl = "http://" + ip + ":" + httpPort + "/aa/" + unique + "/" + track.id + (timeInUrl ? ("?" + Long.toString(System.currentTimeMillis())) : "");
			WebImage cover = new WebImage(Uri.parse(coverUrl));
			metadata.addImage(cover);
		}

		metadata.putString(MediaMetadata.KEY_TITLE, track.getTitle(context.getString(R.string.unknown), TrackFormat.Flags.title_filename));
		metadata.putString(MediaMetadata.KEY_ALBUM_TITLE, track.getAlbum(context.getString(R.string.unknown_album), TrackFormat.Flags.hide_unknown_album));
		metadata.putString("_decoderInfo", track.getDecoderInfo(context.getString(R.string.decoder_info_stub)));
		metadata.putString("_catLabel", track.catLabel);
		metadata.putString("_counter", track.getCounter());
		metadata.putString("_nextTrackInfo", Utils.emptyIfNull(nextTrackText));
		
		metadata._ׅ_4("_catIcon", track.catIcon);
	
		String artist = track.getArtist(false, context.getString(R.string.unknown_artist));
		String albumArtist = track.getAlbumArtist();
		
		metadata.putString(MediaMetadata.KEY_ARTIST, artist);
		metadata.putString(MediaMetadata.KEY_ALBUM_ARTIST, albumArtist);
		
		return metadata;
	}
	
	/**
	 * Sends new metadata as an UPDATE_METADATA message on the custom namespace instead of loading
	 * new media, so the running stream is left alone. Nothing is sent without a connected session.
	 * The content URL is empty, and the duration is at least 1000 ms, so a zero-length track
	 * reports 1000.
	 */
	private void updateMetadata(TrackInfo track, boolean timeInUrl)
	{
		CastAccess castContext = this.castContext;
		if(castContext == null)
		{
			return;
		}
		StateBus stateBus = this.stateBus;
		if(stateBus == null)
		{
			return;
		}
		CastSessionManager sessionManager = castContext.getSessionManager();
		CastDeviceSession session = sessionManager.getCurrentSession();
		if(session == null)
		{
			return;
		}

		if(!session.isConnected())
		{
			return;
		}

		MediaMetadata metadata = buildMetadata(track, stateBus.getStringState(R.id.cur_track_text), timeInUrl);
		
		int pos = Math.max(0, stateBus.getIntState(R.id.cur_pos_sec));
		
		MediaInfo mediaInfo = new MediaInfo.Builder("")
			.setContentType("audio/wav")
			._ׅ().
			setMetadata(metadata)
			.setStreamDuration(Math.max(track.getDurationMs(), 1000)).
			_ׅ;
		
		JSONObject json = new JSONObject();
		try
		{
			json.put("msg", "UPDATE_METADATA");
			json.put("mediainfo", mediaInfo.toJson());
			json.put("pos", pos);
			session.sendMessage("urn:x-cast:com.lanvobex.audioplayer", json.toString());
		}
		catch(JSONException e)
		{
			Log.e(" CcPluginService", "", e);
		}
	}

	/**
	 * Custom data {"pa":1}, built once on first use and reused for every play, pause, stop and
	 * seek sent to the media client.
	 */
	private JSONObject baseJson;
	
	private JSONObject getBaseJson()
	{
		JSONObject json = baseJson;
		if(json == null)
		{
			json = new JSONObject();
			baseJson = json;
			try
			{
				json.put("pa", 1);
			}
			catch(JSONException e)
			{
				Log.e(" CcPluginService", "", e);
			}
		}
		return json;
	}
	
	/**
	 * Walks the interfaces and their addresses in the order the system lists them and returns the
	 * first non-loopback match. An address counts as IPv4 when its text has no colon. An IPv6
	 * result loses its scope suffix and is uppercased, so "fe80::1%wlan0" gives "FE80::1". Any
	 * exception, or no match, gives null.
	 */
	private static String findLocalAddress(boolean ipv4)
	{
		try
		{
			for(Iterator<NetworkInterface> intIter = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); intIter.hasNext();)
			{
				NetworkInterface netIf = intIter.next();
				for(Iterator<InetAddress> iter = Collections.list(netIf.getInetAddresses()).iterator(); iter.hasNext(); )
				{
					InetAddress addr = iter.next();
					if(addr.isLoopbackAddress())
					{
						continue;
					}
					
					String address = addr.getHostAddress();
					boolean isIPv4 = address.indexOf(':') < 0;
					
					if(ipv4)
					{
						if(isIPv4)
						{
							return address;
						}
					}
					else
					{
						if(!isIPv4)
						{
							// Kill Ipv6 %scope suffix
							int delim = address.indexOf('%');
							if(delim < 0)
							{
								return address.toUpperCase(Locale.ROOT);
							}
							else
							{
								return address.substring(0, delim).toUpperCase(Locale.ROOT);
							}
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			Log.e(" CcPluginService", "", e);
		}
		
		return null;
	}

	protected void onPlay()
	{
	}
	
	protected void onPause() {}
	
	/**
	 * Forwards the receiver's volume to the main bus. A failing read is ignored, and a NaN,
	 * negative or infinite value is logged and dropped. The float's raw bits travel in the int
	 * argument, so 0.5 is sent as 0x3F000000, with 480 as the second argument.
	 */
	protected final void updateVolume(CastDeviceSession session)
	{
		double volume;
		try
		{
			volume = session.getVolume();
		}
		catch(Throwable th)
		{
			return;
		}
		
		if(Double.isNaN(volume) || volume < 0 || Double.isInfinite(volume))
		{
			Log.e(" CcPluginService", "updateCurrentVolume IGNORE volume=" + volume);
			return;
		}
		
		mainBus.dispatchFrom(this, R.id.cast_volume, Float.floatToRawIntBits((float)volume),
				               480, null);
	}
	
	/**
	 * Calls applyVolume directly when already on the main thread, otherwise posts it there.
	 */
	protected void onVolume(final float volume)
	{
		if(Thread.currentThread() == mainHandler.getLooper().getThread())
		{
			applyVolume(volume);
		}
		else
		{
			mainHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					applyVolume(volume);
				}
			});
		}
	}
	
	/**
	 * Sets the receiver volume only on a connected session, and only when it differs from the
	 * current value; the current double is compared with the float widened to double.
	 */
	protected final void applyVolume(float volume)
	{
		if(castContext != null)
		{
			CastDeviceSession session = castContext.getSessionManager().getCurrentSession();
			if(session != null && session.isConnected())
			{
				try
				{
					if(session.getVolume() != volume)
					{
						session.setVolume(volume);
					}
				}
				catch(Throwable th)
				{
					Log.e(" CcPluginService", "", th);
				}
			}
		}
	}
	
	/**
	 * Clearing the pointer makes stopPlayback skip the native unregister for a context that is
	 * already gone.
	 */
	protected void onOutputRelease()
	{
		outputCtxPtr = 0;
	}
	
	/**
	 * Tells the receiver to drop buffered audio, on the main thread. With the channel it sends a
	 * FLUSH JSON message to a connected session. Otherwise it broadcasts the text FLUSH to
	 * WebSocket clients under stateLock, which resetState also holds while stopping the server.
	 */
	protected void onFlush()
	{
		mainHandler.post(new Runnable()
		{
			@Override
			public final void run()
			{
				if(useChannel)
				{
					CastAccess castContext = CcPluginService.this.castContext;
					if(castContext != null)
					{
						CastSessionManager sessionManager = castContext.getSessionManager();
						if(sessionManager != null)
						{
							CastDeviceSession session = sessionManager.getCurrentSession();
							if(session != null && session.isConnected())
							{
								JSONObject json = new JSONObject();
								try
								{
									json.put("msg", "FLUSH");
								}
								catch(JSONException e)
								{
									// ignore
								}
								sendJson(session, json);
							}
						}
					}
				}
				else
				{
					synchronized(stateLock)
					{
						CastWsServer wsServer = CcPluginService.this.wsServer;
						if(wsServer != null)
						{
							wsServer.broadcast("FLUSH");
						}
					}
				}
			}
		});
	}
	
	protected void onStop() {}
	
	/**
	 * Set by a pause_to_end bus message and consumed by the next applyCommand that passes its
	 * checks.
	 */
	private boolean pauseToEnd;
	
	/**
	 * Maps an output command to the receiver: 1 plays, 2 pauses, and any other value stops. It
	 * needs a connected WebSocket client or the channel, plus INITED and media readiness;
	 * otherwise it returns and pauseToEnd stays set. When pauseToEnd is set, a pause is sent as a
	 * PAUSE_AND_PLAY_TO_END broadcast instead of a media pause.
	 */
	private void applyCommand(int cmd)
	{
		if(!(wsServer != null && clientConnected || useChannel))
		{
			return;
		}
		if(!inited || !mediaReady)
		{
			return;
		}
		
		MediaClient remoteMediaClient = this.remoteMediaClient;
		
		switch(cmd)
		{
			case 1: // play
			{
				if(remoteMediaClient != null)
				{
					remoteMediaClient.play(getBaseJson());
				}
				break;
			}
			
			case 2: // pause
			{
				if(remoteMediaClient != null)
				{
					if(pauseToEnd)
					{
						wsServer.broadcast("PAUSE_AND_PLAY_TO_END");
					}
					else
					{
						remoteMediaClient.pause(getBaseJson());
					}
				}
				break;
			}
			default:
			{
				if(remoteMediaClient != null)
				{
					remoteMediaClient.stop(getBaseJson());
				}
				break;
			}
		}
		pauseToEnd = false;
	}
	
	/**
	 * Handles messages from the state bus and the cast bus. Hardware commands go through
	 * applyCommand. A track change updates the metadata as is, while a playlist update re-sends
	 * the current track with a fresh cover URL. Seeks go to the receiver's media client in
	 * milliseconds, and shuffle and repeat are mirrored as JSON messages.
	 */
	@Override
    public void onBusMsg(MsgBus bus, int what, int iArg1, int iArg2, Object oArg1)
	{
		switch(what)
		{
			case R.id.bus_msg_hw_cmd:
			{
				applyCommand(iArg1);
				break;
			}
			
			case R.id.pause_to_end:
			{
				pauseToEnd = true;
				break;
			}

			case R.id.track_changed:
			{
				TrackInfo track = (TrackInfo)oArg1;
				if(track != null)
				{
					updateMetadata(track, false);
				}
				break;
			}
			
			case R.id.pln_update:
			{
				if(stateBus != null)
				{
                    TrackInfo track = (TrackInfo)stateBus.getObjectState(R.id.cur_track);
					if(track != null)
					{
						updateMetadata(track, true);
					}
				}
				break;
			}
			
			case R.id.bus_msg_seek_to_msec:
			{
				if(castContext != null)
				{
					CastDeviceSession session = castContext.getSessionManager().getCurrentSession();
					if(session != null && session.isConnected())
					{
						MediaClient remoteMediaClient = session.getMediaClient();
						remoteMediaClient.seek(iArg1, getBaseJson());
					}
				}
				break;
			}
			
			case R.id.cmd_set_shuffle:
			{
				CastAccess castContext = this.castContext;
				if(castContext != null)
				{
					CastDeviceSession session = castContext.getSessionManager().getCurrentSession();
					if(session != null && session.isConnected())
					{
						JSONObject json = new JSONObject();
						try
						{
							json.put("msg", "SHUFFLE");
							json.put("shuffle", iArg1);
							session.sendMessage("urn:x-cast:com.lanvobex.audioplayer", json.toString());
						}
						catch(JSONException e)
						{
							Log.e(" CcPluginService", "", e);
						}
					}
				}
				break;
			}
			
			case R.id.cmd_set_repeat:
			{
				CastAccess castContext = this.castContext;
				if(castContext != null)
				{
					CastDeviceSession session = castContext.getSessionManager().getCurrentSession();
					if(session != null && session.isConnected())
					{
						JSONObject json = new JSONObject();
						try
						{
							json.put("msg", "REPEAT");
							json.put("repeat", iArg1);
							session.sendMessage("urn:x-cast:com.lanvobex.audioplayer", json.toString());
						}
						catch(JSONException e)
						{
							Log.e(" CcPluginService", "", e);
						}
					}
				}
				break;
			}
		}
	}
	
	public static native int native_get_samples(long ptr, byte[] buffer);
	
	/**
	 * Called with this instance on each load and with null from stopPlayback.
	 */
	protected static native void native_register(long output, CcPluginService pluginService);
}

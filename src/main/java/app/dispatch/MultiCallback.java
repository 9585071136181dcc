package app.dispatch;

import a3.w_2;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import androidx.lifecycle.u0_2;

import app.callback.ActionCallback;

import app.core.AccountManager;
import app.core.DwellManager;
import app.core.MultiFunction;
import app.core.ResortApp;
import app.core.ResponseCallback;
import app.core.SendEmailListener;

import b2.a1_2;
import b2.g0_2;
import b2.k0;
import b2.o0_2;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.ar.sceneform.rendering.g1;
import com.google.firebase.messaging.h0_2;
import com.google.firebase.messaging.v_2;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.repository.PushwooshRepository;
import com.pushwoosh.repository.RegistrationPrefs;
import com.welriria.apis.SignupCallback;

import e2.y_2;

import f2.u_2;

import h4.e0_2;

import i2.z_2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import s2.x_2;

/**
 * One object serves many callback interfaces. Mode selects the behaviour and the type target must
 * have, and the owner arguments are not kept.
 */
public final class MultiCallback implements u8.n_2, ActionCallback, Continuation, OnCompleteListener, Callback, a3.h_2, u_2,
		e2.j, o6.b_2
{
	public final int mode;
	public final Object target;
	
	public MultiCallback(j2.a_2 _owner, Object _target, int _mode)
	{
		mode = _mode;
		target = _target;
	}
	
	public MultiCallback(j2.a_2 _owner, s2.s_2 _details, x_2 _target, IOException _exception, boolean _flag)
	{
		// Mode 22 reaches the default branch of invoke. The details, exception and flag arguments
		// are dropped.
		mode = 22;
		target = _target;
	}
	
	@Override
	public long b(long l)
	{
		w_2 self = (w_2)target;
		
		// Multiplying before dividing keeps precision. For example, l=2,000,000 and e=48,000 give
		// 96,000, passed with bounds 0 and j-1. Very large l*e overflows long.
		return y_2.i(l * self.e / 1000000L, 0L, self.j - 1L);
	}

	public MultiCallback(Object _target, int _mode)
	{
		mode = _mode;
		target = _target;
	}
	
	@Override
	public Object c()
	{
		switch (mode)
		{
			case 25:
			{
				n6.i_2 self = (n6.i_2)target;
				int defaultValue = j6.a_2.e;
				v_2 builder = new v_2(12);
				builder.c = null;
				builder.d = new ArrayList<>();
				builder.e = null;
				builder.b = "";
				HashMap map = new HashMap<>();
				SQLiteDatabase database = self.j();
				// If an exception skips setTransactionSuccessful, endTransaction rolls everything
				// back.
				database.beginTransaction();
				j6.a_2 result;
				
				try
				{
					result = (j6.a_2)n6.i_2.U(database.rawQuery("SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
							new String[0]), new MultiFunction(self, map, builder, 10));
					database.setTransactionSuccessful();
				}
				finally
				{
					database.endTransaction();
				}
				return result;
			}
			
			case 26:
			{
				n6.i_2 self = (n6.i_2)target;
				// Rows with timestamp_ms below self.b.b() minus self.d.d count as too old.
				long cutoff = self.b.b() - self.d.d;
				SQLiteDatabase database = self.j();
				database.beginTransaction();
				int deleted;
				
				try
				{
					String[] args = {String.valueOf(cutoff)};
					// Per-transport counts are recorded as MESSAGE_TOO_OLD inside the same
					// transaction as the delete, so they match the rows removed.
					Cursor cursor = database.rawQuery("SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
							args);
					
					try
					{
						while (cursor.moveToNext())
						{
							int count = cursor.getInt(0);
							String transportName = cursor.getString(1);
							self.G(count, j6.c_2.MESSAGE_TOO_OLD, transportName);
						}
					}
					finally
					{
						cursor.close();
					}
					
					deleted = database.delete("events", "timestamp_ms < ?", args);
					database.setTransactionSuccessful();
				}
				finally
				{
					database.endTransaction();
				}
				return deleted;
			}
			
			case 27:
			{
				n6.i_2 store = (n6.i_2)((g1)target).i;
				SQLiteDatabase database = store.j();
				database.beginTransaction();
				
				try
				{
					// Clearing dropped counts and stamping the upload time commit together or not
					// at all.
					database.compileStatement("DELETE FROM log_event_dropped").execute();
					database.compileStatement("UPDATE global_log_event_state SET last_metrics_upload_ms=" + store.b.b())
							.execute();
					database.setTransactionSuccessful();
				}
				finally
				{
					database.endTransaction();
				}
				return null;
			}
			
			default:
			{
				v_2 self = (v_2)target;
				
				for (g6.j entry : (Iterable<g6.j>)((n6.i_2)self.c).q(new j2.e_2(20)))
					((u0_2)self.d).B(entry, 1, false);
				
				return null;
			}
		}
	}
	
	/* ActionCallback */
	@Override
	public void onResult(Object result, Exception exception)
	{
		switch (mode)
		{
			case 1:
			{
				ResponseCallback self = (ResponseCallback)target;
				
				if (exception == null)
				{
					DwellManager dwell = ((DwellManager)self.target);
					
					// Reprocessing happens only on success and when a response was kept.
					if (dwell.lastResponse != null)
						dwell.processResponse(dwell.lastResponse);
				}
			}
			break;
			
			case 2:
			{
				SignupCallback self = (SignupCallback)target;
				// The caller is notified first, on failure as well, and only success broadcasts
				// the profile update and logs the login.
				self.onResult(null, exception);
				
				if (exception == null)
				{
					ResortApp.broadcastAction(AccountManager.profileUpdatedAction);
					ResortApp.logEvent(null, "login");
				}
			}
				break;
			
			default:
			{
				SendEmailListener self = (SendEmailListener)target;
				
				if (exception == null)
					ResortApp.hostActivity.showAlertDialog(self.response.message, "Profile Callback", false, false);
				else
					ResortApp.showError(exception);
			}
				break;
		}
	}

	@Override
	public void invoke(Object o)
	{
		switch (mode)
		{
			case 14:
			{
				b2.e0_2 self = (b2.e0_2)target;
				((o0_2)o).d(self);
			}
				break;
			
			case 15:
			{
				a1_2 self = (a1_2)target;
				((o0_2)o).j(self);
			}
				break;

			case 16:
			{
				d2.c_2 self = (d2.c_2)target;
				((o0_2)o).o(self);
			}
				break;

			case 17:
			{
				z_2 self = (z_2)target;
				((o0_2)o).d(self.a.T);
			}
				break;
				
			case 18:
			{
				g0_2 self = (g0_2)target;
				((o0_2)o).t(self);
			}
				break;

			case 20:
			{
				k0 self = (k0)target;
				((j2.i_2)o).o = self;
			}
				break;
				
			case 21:
			{
				i2.f_2 self = (i2.f_2)target;
				j2.i_2 m = (j2.i_2)o;

				// These values accumulate rather than overwrite.
				m.y += self.g;
				m.z += self.e;
			}
				break;

			default:
			{
				x_2 self = (x_2)target;
				j2.i_2 m = (j2.i_2)o;
				m.w = self.a;
			}
				break;
		}
	}

	/* OnCompleteListener */
	@Override
	public void onComplete(Task t)
	{
		switch (mode)
		{
			case 5:
				com.google.firebase.messaging.f0_2.b((Intent)target);
				break;
				
			case 6:
			{
				h0_2 self = (h0_2)target;
				// trySetResult does nothing if the task already completed, so a repeat completion
				// cannot throw.
				self.b.trySetResult(null);
			}
				break;
			
			default:
				((ScheduledFuture)target).cancel(false);
		}

	}

	/* Callback */
	@Override
	public void process(Result o)
	{
		// Mode is ignored here.
		RegistrationPrefs self = (RegistrationPrefs)target;
		
		PushwooshRepository.c(self, o);
	}

	@Override
	public void a(long time, e2.q_2 eventMessage)
	{
		e0_2 self = (e0_2)this.target;
		
		switch (mode)
		{
			case 12:
				a3.b_2.d(time, eventMessage, self.c);
				break;
				
			default:
				a3.b_2.e(time, eventMessage, self.c);
				break;
		}
	}

	/* Continuation */
	@Override
	public Object then(Task task) throws IOException
	{
		// An IOException from the task is rethrown as is.
		Bundle bundle = (Bundle)task.getResult(IOException.class);
		
		if (bundle == null)
			throw new IOException("SERVICE_NOT_AVAILABLE");

		// Keys are checked in order: registration_id, unregistered, then error. With none present,
		// the result is SERVICE_NOT_AVAILABLE.
		String token = bundle.getString("registration_id");
		
		if (token != null)
		{
			
			return token;
		}
		
		token = bundle.getString("unregistered");
		
		if (token != null)
			return token;

		String error = bundle.getString("error");

		if ("RST".equals(error))
			throw new IOException("INSTANCE_ID_RESET");
		else if (error != null)
			throw new IOException(error);
		else
		{
			Log.w("FirebaseMessaging", "Unexpected response: " + bundle, new Throwable());
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
	}

	public com.google.crypto.tink.shaded.protobuf.d_2 send(u0_2 request) throws IOException
	{
		e6.b_2 self = (e6.b_2)target;
		URL url = (URL)request.b;
		
		String TAG = "TRuntime.".concat("CctTransportBackend");

		if (Log.isLoggable(TAG, 4))
			Log.i(TAG, String.format("Making request to: %s", url));
		
		HttpURLConnection conn;
		
		BufferedWriter writer;
		BufferedReader reader;
		fc.e_2 jsonWriter;
		
		conn = (HttpURLConnection)url.openConnection();
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(self.g);
		conn.setDoOutput(true);
		// Redirects are not followed here. A 301, 302 or 307 is returned with its Location so the
		// caller can retry.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("User-Agent", "datatransport/3.3.0 android/");
		conn.setRequestProperty("Content-Encoding", "gzip");
		conn.setRequestProperty("Content-Type", "application/json");
		conn.setRequestProperty("Accept-Encoding", "gzip");
		
		String str = (String)request.d;

		// The API key header is sent only when the request carries one.
		if (str != null)
			conn.setRequestProperty("X-Goog-Api-Key", str);

		// Closing the gzip stream writes its trailer, which must happen before the response code
		// is read.
		try (OutputStream output = conn.getOutputStream();
		     OutputStream gzippedOutput = new GZIPOutputStream(output))
		{
			uc.c_2 encoder = self.a;
			f6.m_2 logRequest = (f6.m_2)request.c;
			writer = new BufferedWriter(new OutputStreamWriter(gzippedOutput));
			fc.d_2 config = (fc.d_2)encoder.b;

			jsonWriter = new fc.e_2(writer, config.a, config.b, config.c, config.d);

			jsonWriter.h(logRequest);
			jsonWriter.j();
			jsonWriter.b.flush();
		}
		catch (ConnectException | UnknownHostException exception)
		{
			n7.b_2.q(exception, "CctTransportBackend", "Couldn't open connection, returning with 500");
			return new com.google.crypto.tink.shaded.protobuf.d_2(500, null, 0L);
		}
		catch (dc.b_2 | IOException exception)
		{
			n7.b_2.q(exception, "CctTransportBackend", "Couldn't encode request, returning with 400");
			return new com.google.crypto.tink.shaded.protobuf.d_2(400, null, 0L);
		}

		int responseCode = conn.getResponseCode();
		
		if (Log.isLoggable(TAG, 4))
			Log.i(TAG, String.format("Status Code: %d", responseCode));

		n7.b_2.k(conn.getHeaderField("Content-Type"), "CctTransportBackend", "Content-Type: %s");
		n7.b_2.k(conn.getHeaderField("Content-Encoding"), "CctTransportBackend", "Content-Encoding: %s");

		if (responseCode == 302 || responseCode == 301 || responseCode == 307)
		{
			// A redirect without a Location header makes new URL throw MalformedURLException.
			String redirect = conn.getHeaderField("Location");
			return new com.google.crypto.tink.shaded.protobuf.d_2(responseCode, new URL(redirect), 0L);
		}

		if (responseCode != 200)
			return new com.google.crypto.tink.shaded.protobuf.d_2(responseCode, null, 0L);

		try (InputStream inputStream = conn.getInputStream();
		     InputStream gzippedInputStream = "gzip".equals(conn.getHeaderField("Content-Encoding")) ? new GZIPInputStream(inputStream)
				     : inputStream)
		{
			reader = new BufferedReader(new InputStreamReader(gzippedInputStream));
			long nextRequestWaitMillis = f6.u_2.a(reader).a;
			return new com.google.crypto.tink.shaded.protobuf.d_2(responseCode, null, nextRequestWaitMillis);
		}
	}
}

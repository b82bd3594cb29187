/*
 * Sends a drawn signature to the server and closes the signing screen on success.
 * processInBackground renders the activity's signature gesture as a bitmap with a white
 * background. sendSignature then compresses the bitmap to PNG, puts the encrypted, encoded ticket
 * id and image into a JSON object and passes it to the activity's sendJson. Errors are stored on
 * the activity with setError, and showSendResult reads them back on the UI thread: with an error
 * it shows a warning, otherwise it finishes the activity. limpiarError at the start of sending
 * clears any error left by an earlier attempt.
 */
package com.lordalin.odisea.tester;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.lordalin.odisea.R;
import com.lordalin.odisea.cifrado.Cifrador;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EnviarFirmaTask extends AsyncTask<String, Void, String> {

	final TesterActivity activity;
	private ProgressDialog progressDialog;
	private ArrayList items;

	public EnviarFirmaTask( TesterActivity activity ) { 
		super(); 
		this.activity = activity;
		progressDialog = new ProgressDialog( this.activity );
		items = new ArrayList();
	}

	private Bitmap renderSignature() {
		// The gesture is drawn into a 140 by 140 bitmap with no inset and black strokes. If no
		// signature is set this throws, and processInBackground stores that error so the warning
		// is shown.
		Bitmap signatureBitmap = activity.signature.toBitmap( 140, 140, 0, Color.BLACK );
		// Transparent background becomes white
		for ( int x = 0; x < signatureBitmap.getWidth(); x++ ) {
			for ( int y = 0; y < signatureBitmap.getHeight(); y++ ) {
				if ( signatureBitmap.getPixel( x, y ) == Color.TRANSPARENT ) {
					signatureBitmap.setPixel(x , y , Color.WHITE );
				}
			}
		}

		return signatureBitmap;
	}

	private boolean sendSignature( Bitmap bmp ) throws JSONException {
		try {
			
			// Clears any error from a previous attempt; otherwise showSendResult would report it
			// even after a successful send.
			activity.limpiarError();

			// A new stream for each attempt keeps bytes from an earlier try out of the image. The
			// stream is stored on the activity.
			activity.pngStream = new ByteArrayOutputStream();

			// PNG is lossless, so the quality argument of 0 has no effect on the output.
			bmp.compress( Bitmap.CompressFormat.PNG, 0, activity.pngStream );
			
			JSONObject json = new JSONObject();
			json.put( activity.getString( R.string.paramCodigoCaptura ), Cifrador.codificar( activity.cifrador.cifrar( activity.ticketId ) ) );
			// The image is encoded twice: the raw PNG bytes go through Cifrador.codificar, then
			// that text is encrypted and encoded again.
			json.put( activity.getString( R.string.paramFirma ), Cifrador.codificar( activity.cifrador.cifrar( Cifrador.codificar( activity.pngStream.toByteArray() ) ) ) );
			
			activity.sendJson( json );
			
			return true;
		} catch ( Exception e ) {
			Log.e("ODTools", "Error enviar firma", e);
			activity.setError( e );
			// Rethrowing also stops processInBackground, which logs the same exception and stores
			// it again.
			throw e;
			
		}
	}

	protected String processInBackground( String... args ) {
		try {
			
			Bitmap bmp = renderSignature();
			sendSignature( bmp );					
		} catch( Exception e ) {
			Log.e("ODTools", "Error enviar firma", e);
			activity.setError( e );
		} catch( Throwable t ) {
			
		}
		
		return null;
	}

	protected void showSendResult( String response ) {
		
		// Any error from either step shows a warning and keeps the screen open so the user can try
		// again; only a clean send closes it.
		if ( activity.getError() != null ) {
			activity.mostrarAviso( activity.getString( R.string.errorEnviarFirma ), activity.getString( R.string.errorMsgEnviarFirma ) + "\n" + activity.getError().getMessage() );
		} else {
			activity.finish();
		}
		
		progressDialog.dismiss();		
	}

	@Override
	protected String doInBackground( String... args ) {
		return processInBackground( args );
	}

	@Override
	protected void onPreExecute() {
		try {
			
			progressDialog.setTitle( activity.getResources().getString( R.string.title_please_wait ) );
			progressDialog.setMessage( activity.getResources().getString( R.string.MsgEnviandoDatos ) );
			progressDialog.show();
		} catch(Resources.NotFoundException e) {
			Log.e("ODTools", "Error enviar firma", e);
		}
	}

	@Override
	protected void onPostExecute( String response ) {
		showSendResult( response );
	}

}

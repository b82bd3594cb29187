/*
 * Shows a signing screen described by an XML document passed in the intent, and sends the
 * signature back. onCreate prepares the cipher and, only if one exists, parses the document with
 * parseFichero and then builds the views with initViews. Parsing fills the ticket id, up to three
 * text lines, and the user, password and reply URL that sendJson uses later. FirmaGestureListener
 * keeps signature and acceptButton current. addFirma starts an EnviarFirmaTask, which reads
 * signature, ticketId and cifrador from here and calls sendJson on its background thread.
 * cancelFirma closes the screen, and limpiarFirma rebuilds the views to clear the drawing.
 */
package com.lordalin.odisea.tester;

import android.content.pm.ActivityInfo;
import android.gesture.Gesture;
import android.gesture.GestureOverlayView;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lordalin.odisea.R;
import com.lordalin.odisea.odiseaTools.OdiseaActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class TesterActivity extends OdiseaActivity {

	View acceptButton;
	private String fichero = "";
	/**
	 * Package-visible because EnviarFirmaTask encrypts it into the request. It stays empty when
	 * the document has no id.
	 */
	String ticketId = "";
	private String linea1 = "";
	private String linea2 = "";
	private String linea3 = "";
	Gesture signature;
	/**
	 * Filled by EnviarFirmaTask with the PNG of the signature just before sending.
	 */
	ByteArrayOutputStream pngStream = null;
	
	private String usuario = "";
	private String password = "";
	private String urlRespuesta = "";
	    
	protected final Handler handler = new Handler();

    /**
     * Returns true only when the document has the expected element and at least one of the ticket
     * id and the three lines is non-empty. Otherwise it shows an error, aborts the process and
     * returns false. onCreate does not check the result.
     */
    private boolean parseFichero() {
    
    	boolean valido = false;
    	ByteArrayInputStream bais = null;
    	
    	try {

    		// A missing extra makes getBytes below throw, and that lands in the catch like any
    		// parse error.
    		fichero = getIntent().getStringExtra( "fichero" );
    		
    		// getBytes uses the platform's default charset.
    		bais = new ByteArrayInputStream( fichero.getBytes() );
        	
    		DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
    		DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
    		// External entities are never resolved
    		docBuilder.setEntityResolver( new EntityResolver() {
    			public InputSource resolveEntity( String publicId, String systemId ) {
    				return new InputSource( new StringReader( "" ) );
    			}
    		} );
			Document doc = docBuilder.parse( bais );
			// Only the first element with the tag name from R.string.tagOdiseaTools is read; later
			// matches are ignored.
			NodeList tagNodeList = doc.getElementsByTagName( this.getString( R.string.tagOdiseaTools ) );
			if ( tagNodeList != null ) {
				Node node = tagNodeList.item(0);
				if ( node != null && node.getNodeType() == Node.ELEMENT_NODE ) {
					Element tag = (Element) node;
					
					ticketId = getValorTag( tag, this.getString( R.string.paramIdTicket ) );
					if ( ticketId == null ) {
						ticketId = "";
					}
					linea1 = getValorTag( tag, this.getString( R.string.paramLiteralLinea1 ) );
					if ( linea1 == null ) {
						linea1 = "";
					}
					linea2 = getValorTag( tag, this.getString( R.string.paramLiteralLinea2 ) );
					if ( linea2 == null ) {
						linea2 = "";
					}
					linea3 = getValorTag( tag, this.getString( R.string.paramLiteralLinea3 ) );
					if ( linea3 == null ) {
						linea3 = "";
					}
					
					// Unlike the display fields, these three may stay null when absent. They are
					// only passed on to enviarPeticion in sendJson.
					usuario = getValorTag( tag, this.getString( R.string.paramUser ) );
					password = getValorTag( tag, this.getString( R.string.paramPass ) );
					urlRespuesta = getValorTag( tag, this.getString( R.string.paramUrlRespuesta ) );
					
					// Example: an empty ticket id with linea2 set gives true; all four empty gives
					// false.
					valido = ( ! ( "".equals( ticketId ) && "".equals( linea1 ) && "".equals( linea2 ) && "".equals( linea3 ) ) );
				}
			}
        		
        	if ( !valido ) {
        		throw new Exception( "Fichero no valido" );
        	}
        	
    	} catch (Exception ex) {
			Log.e( "ODTools", "Error procesando documento firmado", ex );
			mostrarError( getString( R.string.errorEntrada ), getString(R.string.errorMsgEntrada), true );
			abortarProceso();
			valido = false;
			
		} finally {
			cerrarStream( bais );
		}
        	
		return valido;
    }
    
	public void initViews() {		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		this.setContentView(R.layout.tester);
	
		acceptButton = findViewById(R.id.aceptar);
	
		GestureOverlayView gestureOverlayView = findViewById(R.id.gestures_overlay);
		gestureOverlayView.setBackgroundColor(Color.WHITE);
		// The multiple-stroke type lets a signature drawn in several strokes form one gesture.
		gestureOverlayView.setGestureStrokeType(GestureOverlayView.GESTURE_STROKE_TYPE_MULTIPLE);
		gestureOverlayView.setFadeOffset(11111111111l);
		// Fading is turned off so the drawn strokes stay visible.
		gestureOverlayView.setFadeEnabled(false);
	
		gestureOverlayView.addOnGestureListener(new FirmaGestureListener( this ) );
		
		// When limpiarFirma calls this again, setContentView has replaced the layout with a fresh
		// overlay, so the old drawing and gesture are dropped.
		signature = gestureOverlayView.getGesture();
		
		TextView linea1View = findViewById(R.id.infoLinea_1);
		linea1View.setText(linea1);
		// Each info line is hidden when empty, so only the lines present in the document take up
		// space.
		if ( linea1 == null || "".equals(linea1)) {
			linea1View.setVisibility(View.GONE);
		} else {
			linea1View.setVisibility(View.VISIBLE);
		}
		TextView linea2View = findViewById(R.id.infoLinea_2);
		linea2View.setText(linea2);
		if ( linea2 == null || "".equals(linea2)) {
			linea2View.setVisibility(View.GONE);
		} else {
			linea2View.setVisibility(View.VISIBLE);
		}
		TextView linea3View = findViewById(R.id.infoLinea_3);
		linea3View.setText(linea3);
		if ( linea3 == null || "".equals(linea3)) {
			linea3View.setVisibility(View.GONE);
		} else {
			linea3View.setVisibility(View.VISIBLE);
		}
	}

	public void sendJson(JSONObject jsonResp) {
		try {
			
			// Posts the JSON to urlRespuesta with the user and password read from the document. It
			// runs on EnviarFirmaTask's background thread.
			HttpResponse resp = enviarPeticion(usuario, password, urlRespuesta, jsonResp);
			int status = resp.getStatusLine().getStatusCode();
			
			// Only 200 is accepted. A 401 becomes an AuthenticationException, and any other status
			// becomes an exception with the code and reason, e.g. "500 - Internal Server Error".
			switch (status) {
				case HttpStatus.SC_OK:
					//respuesta válida
					break;
				case HttpStatus.SC_UNAUTHORIZED:
					throw new AuthenticationException("Usuario no v\u00e1lido");
				default:
					throw new Exception(status + " - " + resp.getStatusLine().getReasonPhrase());
			}

		} catch (Exception ex) {
			// Rethrows the checked exception unchanged without declaring it
			throw sneakyThrow(ex);
		}
	}
	
	public void addFirma(View view) {		
		// A new task is created on each press, since an AsyncTask instance can only be executed
		// once.
		new EnviarFirmaTask( this ).execute();
	}
	
	@Override
	protected void onReady() {
	}

	public void cancelFirma(View view) {
		finish();
	}
	public void limpiarFirma(View view) {
		initViews();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			
			super.onCreate(savedInstanceState);
	     
			prepararCifrador();
			// Without a cipher, nothing is parsed and no views are built.
			if ( cifrador != null ) {
				parseFichero();
				initViews();
			
			}
			
		} catch ( Exception ex ) {
			mostrarError( getString( R.string.errorEntrada ), getString( R.string.errorMsgEntrada ), true );
			abortarProceso();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}

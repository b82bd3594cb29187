// Stand-in for the Odisea server, which can't be had here: a small working replacement that listens on loopback.
// java stubs/ServidorOdisea.java <puerto> <usuario> <password> <clave> "<codigo>|<linea1>|<linea2>|<linea3>" ...
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class ServidorOdisea {

	public static void main( String[] args ) throws IOException {
		HttpServer servidor = iniciar( args );
		System.out.println( "Servidor en http://localhost:" + servidor.getAddress().getPort() + "/" );
	}

	public static HttpServer iniciar( String[] args ) throws IOException {
		String usuario = args[ 1 ], password = args[ 2 ], clave = args[ 3 ];
		String autorizacion = "Basic " + Base64.getEncoder().encodeToString( ( usuario + ":" + password ).getBytes( UTF_8 ) );
		Map<String, String[]> tareas = Collections.synchronizedMap( new LinkedHashMap<>() );
		for ( int i = 4; i < args.length; i++ ) {
			String[] tarea = args[ i ].split( "\\|" );
			tareas.put( tarea[ 0 ], tarea );
		}
		HttpServer servidor = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), Integer.parseInt( args[ 0 ] ) ), 0 );

		servidor.createContext( "/tareas", ex -> {
			if ( !autorizacion.equals( ex.getRequestHeaders().getFirst( "Authorization" ) ) ) {
				responder( ex, 401, "No autorizado" );
				return;
			}
			StringBuilder json = new StringBuilder();
			synchronized ( tareas ) {
				for ( String[] tarea : tareas.values() ) {
					json.append( json.length() == 0 ? "" : "," ).append( "{\"codigo\":\"" + tarea[ 0 ] + "\",\"texto\":\"" + tarea[ tarea.length > 1 ? 1 : 0 ] + "\"}" );
				}
			}
			responder( ex, 200, "[" + json + "]" );
		} );

		// Each task's document is given once: it leaves the list
		servidor.createContext( "/fichero/", ex -> {
			String ruta = ex.getRequestURI().getPath();
			String[] tarea = tareas.remove( descifrar( clave, ruta.substring( ruta.lastIndexOf( '/' ) + 1 ) ) );
			if ( tarea == null ) {
				responder( ex, 200, "ERROR: tarea desconocida" );
				return;
			}
			StringBuilder xml = new StringBuilder( "<odiseaTools><idTicket>" + tarea[ 0 ] + "</idTicket>" );
			for ( int i = 1; i < tarea.length && i <= 3; i++ ) {
				xml.append( "<linea" + i + ">" + tarea[ i ] + "</linea" + i + ">" );
			}
			xml.append( "<usuario>" + usuario + "</usuario><password>" + password + "</password><urlRespuesta>http://"
				+ ex.getRequestHeaders().getFirst( "Host" ) + "/respuesta</urlRespuesta></odiseaTools>" );
			responder( ex, 200, xml.toString() );
		} );

		servidor.createContext( "/respuesta", ex -> {
			if ( !autorizacion.equals( ex.getRequestHeaders().getFirst( "Authorization" ) ) ) {
				responder( ex, 401, "No autorizado" );
				return;
			}
			String cuerpo = new String( ex.getRequestBody().readAllBytes(), UTF_8 );
			String ticket = descifrar( clave, campo( cuerpo, "codigoCaptura" ) );
			byte[] png = Base64.getUrlDecoder().decode( descifrar( clave, campo( cuerpo, "firma" ) ) );
			Path fichero = Paths.get( System.getProperty( "java.io.tmpdir" ), "firma-" + ticket + ".png" );
			Files.write( fichero, png );
			System.out.println( "Firma del ticket " + ticket + " en " + fichero );
			responder( ex, 200, "OK" );
		} );

		servidor.start();
		return servidor;
	}

	private static String campo( String json, String nombre ) {
		Matcher m = Pattern.compile( "\"" + nombre + "\"\\s*:\\s*\"([^\"]*)\"" ).matcher( json );
		return m.find() ? m.group( 1 ) : "";
	}

	private static String descifrar( String clave, String texto ) throws IOException {
		try {
			Cipher cipher = Cipher.getInstance( "AES/CBC/PKCS5Padding" );
			cipher.init( Cipher.DECRYPT_MODE, new SecretKeySpec( clave.substring( 0, 16 ).getBytes( UTF_8 ), "AES" ),
				new IvParameterSpec( clave.substring( clave.length() - 16 ).getBytes( UTF_8 ) ) );
			return new String( cipher.doFinal( Base64.getUrlDecoder().decode( texto ) ), UTF_8 );
		} catch ( Exception e ) {
			throw new IOException( e );
		}
	}

	private static void responder( HttpExchange ex, int estado, String cuerpo ) throws IOException {
		byte[] datos = cuerpo.getBytes( UTF_8 );
		ex.sendResponseHeaders( estado, datos.length );
		try ( OutputStream salida = ex.getResponseBody() ) {
			salida.write( datos );
		}
	}
}

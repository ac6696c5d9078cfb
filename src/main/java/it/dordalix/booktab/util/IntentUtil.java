/*
 * Opens a document in another app with an ACTION_VIEW intent that grants read access to the URI,
 * and shows an alert dialog when no activity can handle it. There are three entry points: a ready
 * URI, a path that is first copied into a private cache folder and exposed through FileProvider,
 * and a File whose MIME type is sniffed or derived from an extension. All three turn a failed
 * startActivity into a message built from the file's extension, with a dedicated text for .ggb
 * files.
 */
package it.dordalix.booktab.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import it.dordalix.booktab.BooktabApplication;
import it.dordalix.booktab.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLConnection;

public class IntentUtil
{
    /**
     * Views a URI that the caller has already made readable; the read-grant flag only has effect
     * for content URIs.
     */
    public static void openExternalApp( Context context, Uri uri )
    {
        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_VIEW );
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        intent.setData( uri );

        try
        {
            context.startActivity( intent );
        }
        catch( Exception e )
        {
            String fileName = uri.getLastPathSegment();
            // The extension is the text after the last dot, e.g. "lezione.ggb" gives "ggb"; with
            // no dot lastIndexOf returns -1, so the whole name becomes the extension.
            String extension = fileName.substring( fileName.lastIndexOf( "." ) + 1 );
            String message;
            if( extension.equals( "ggb" ) )
                message = "Per aprire i file in formato GeoGebra, è necessario scaricare l'app gratuita GeoGebra Classic dal Play Store.";
            else
                message = "Il tablet non dispone di un'applicazione per aprire i file di tipo " + extension + "\n";
            new AlertDialog.Builder( context ).setTitle( "ATTENZIONE" )
                                              .setMessage( message )
                                              .create()
                                              .show();
        }
    }

    /**
     * Copies the file at path into the cache and opens the copy, so the viewer gets a FileProvider
     * URI rather than the original location.
     */
    public static void openExternalApp( Context context, String path )
    {
        File file = new File( path );
        Uri uri = null;

        // Deleting and recreating _tmp on every call means only the most recently opened file
        // stays in the cache.
        File appFiles = new File( context.getCacheDir(), "_tmp" );
        if( appFiles.exists() )
            FileUtil.deleteDirectory( appFiles );

        appFiles.mkdirs();
        // The copy keeps the original file name, so the viewer and the extension check below see
        // the same name.
        file = new File( appFiles, file.getName() );
        Log.d( "FILE dest: " + file.getAbsolutePath() );

        try
        {
            // On a failed copy the method reports it and returns, so no intent is ever sent for a
            // missing or partial file.
            FileUtil.copyFile( new File( path ), file );
        }
        catch( IOException e )
        {
            AlertDialog dialog = new AlertDialog.Builder( context )
                .setTitle( "ATTENZIONE" )
                .setMessage( "Impossibile aprire il file. Riprova più tardi." )
                .setCancelable( true )
                .setPositiveButton( R.string.ok, null )
                .create();
            dialog.show();
            return;
        }
        // The authority is the package name plus ".provider", and it must match a FileProvider
        // declared with that authority or getUriForFile throws.
        uri = FileProvider.getUriForFile( context, context.getApplicationContext().getPackageName() + ".provider", file );

        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_VIEW );
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        intent.setData( uri );
        String mime = null;
        Log.d( "BOOKTAB", "Lancio viewer per il file " + uri.toString() + " di tipo " + mime );

        try
        {
            context.startActivity( intent );
        }
        catch( Exception e )
        {
            Log.e( "Fallita apertura file: ", e );
            BooktabApplication.isKindle();

            // The extension is taken from the original path, not from the URI; both end in the
            // same file name because the copy keeps it.
            String extension = path.substring( path.lastIndexOf( "." ) + 1 );
            String message;
            if( extension.equals( "ggb" ) )
                message = "Per aprire i file in formato GeoGebra, è necessario scaricare l'app gratuita GeoGebra Classic dal Play Store.";
            else
                message = "Il tablet non dispone di un'applicazione per aprire i file di tipo " + extension + "\n";
            AlertDialog dialog = new AlertDialog.Builder( context )
                .setTitle( "ATTENZIONE" )
                .setMessage( message )
                .setCancelable( true )
                .setPositiveButton( R.string.ok, null )
                .create();
            dialog.show();
        }
    }

    /**
     * Opens a file in place, choosing the intent type in this order: a MIME type sniffed from the
     * file's content, then none if extension is null, then the type MimeTypeMap maps the extension
     * to.
     */
    public static void openExternalApp( Context context, File file, String extension )
    {
        String mime = null;
        try
        {
            // guessContentTypeFromStream looks only at the first bytes of the content; a null
            // result leaves the choice to the extension branches below.
            mime = URLConnection.guessContentTypeFromStream( new FileInputStream( file ) );
        }
        catch( FileNotFoundException e )
        {
            Log.e( "BOOKTAB", e.getMessage(), e );
        }
        catch( IOException e )
        {
            mime = null;
        }

        Uri uri = FileProvider.getUriForFile( context, context.getApplicationContext().getPackageName() + ".provider", file );
        Intent intent = new Intent();
        intent.setAction( Intent.ACTION_VIEW );
        intent.addFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
        if( mime != null )
            intent.setDataAndType( uri, mime );
        else if( extension == null )
            intent.setData( uri );
        else
        {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            // getMimeTypeFromExtension returns null for an unknown extension, and the intent then
            // carries the URI with a null type.
            String type = mimeTypeMap.getMimeTypeFromExtension( extension );
            intent.setDataAndType( uri, type );
        }

        try
        {
            context.startActivity( intent );
        }
        catch( Exception e )
        {
            boolean isKindle = BooktabApplication.isKindle();
            String message;
            // The store named in the video message depends on whether isKindle reports a Kindle
            // device.
            String storeName = isKindle ? "Amazon App-Shop" : "Google Play Store";
            // The video hint is given only when the sniffed type starts with "video"; a type
            // derived from the extension never reaches this check, because mime holds only the
            // sniffed value.
            if( (mime != null) && mime.startsWith( "video" ) )
                message = "Sul tuo tablet non è installata nessuna applicazione in grado di aprire questo video. Naviga su " + storeName + " e scarica VLC for Android.";
            else
            {
                String fileName = file.getName();
                String fileExtension = fileName.substring( fileName.lastIndexOf( "." ) + 1 );
                if( fileExtension.equals( "ggb" ) )
                    message = "Per aprire i file in formato GeoGebra, è necessario scaricare l'app gratuita GeoGebra Classic dal Play Store.";
                else
                    message = "Il tablet non dispone di un'applicazione per aprire i file di tipo " + fileExtension + "\n";
            }

            new AlertDialog.Builder( context ).setTitle( "ATTENZIONE" )
                                              .setMessage( message )
                                              .create()
                                              .show();
        }
    }
}

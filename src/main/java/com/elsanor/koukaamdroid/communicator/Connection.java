/*
 * Sends one XML request as an HTTP POST and returns the whole reply body as a single string.
 * getResponseForRequest opens a fresh connection for each attempt, writes the request, and reads
 * lines until the declared length is used up. Every failure is logged and turned into an empty
 * string. The stayConnected flag given at construction decides whether a successful connection is
 * disconnected afterwards.
 */
package com.elsanor.koukaamdroid.communicator;

import com.elsanor.koukaamdroid.common.Messenger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Connection {
    /**
     * Read only during cleanup, and in effect only after a successful exchange, since the error
     * paths have already disconnected and cleared the connection.
     */
    private Boolean stayConnected;

    public  Connection(Boolean stayConnected){
        this.stayConnected = stayConnected;
    }

    /**
     * Connect to the given url and post the request.
     * Then wait and store the response.
     *
     * @param url
     * @param request
     * @return the response as string
     */
    public String getResponseForRequest(URL url, String request) {
        String response="";
        HttpURLConnection httpUrlConnection = null;
        OutputStream outputStream = null;
        BufferedReader responseReader = null;

        try {
            // There are two attempts at most, and only a failure while writing the body causes a
            // retry; an IOException from openConnection or getOutputStream jumps straight to the
            // outer catch. If both writes fail, the connection is null after the loop,
            // getInputStream throws, and the generic catch leads to an empty string.
            for (int retry= 0;retry<2;retry++) {
                httpUrlConnection = (HttpURLConnection) url.openConnection();
                httpUrlConnection.setConnectTimeout(5000); // timeout for the connect phase
                httpUrlConnection.setReadTimeout(120000); // timeout for the read phase
                httpUrlConnection.setDoOutput(true);
                httpUrlConnection.setRequestMethod("POST");
                httpUrlConnection.setDoInput(true);

                httpUrlConnection.setRequestProperty("Content-type", "text/xml; charset=UTF-8");
                httpUrlConnection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
                httpUrlConnection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");

                byte[] output = request.getBytes();
                // The header carries the byte count of the encoded request, which differs from
                // request.length() whenever a character encodes to more than one byte.
                httpUrlConnection.setRequestProperty("Content-Length", "" + output.length);

                //Send request
                outputStream = httpUrlConnection.getOutputStream();
                try{
                    outputStream.write(output);
                    outputStream.flush();
                    // Leaving the loop on the first successful write keeps httpUrlConnection
                    // pointing at the connection whose reply is read below.
                    break;
                } catch(IOException e){
                    Messenger.warning("Connection:getResponseForRequest", "outputStream write error: " + e.getMessage());
                    //Exception occured. Reset the connection
                    if(httpUrlConnection!=null) {
                        httpUrlConnection.disconnect();
                        httpUrlConnection = null;
                    }
                }
            }

            //Receive the response
            responseReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream(),"UTF-8"));

            StringBuilder responseBuilder = new StringBuilder();
            // Without the header (as with chunked transfer) the reply is read to its end. A
            // non-numeric header throws here, and the call returns an empty string.
            String lengthHeader = httpUrlConnection.getHeaderField("Content-Length");
            long responseLength = lengthHeader == null ? Long.MAX_VALUE : Long.parseLong(lengthHeader);

            String line = responseReader.readLine();
            // Line terminators are dropped and not counted, and lines are joined with nothing
            // between them. With a Content-Length of 10 and lines of 6 and 4 characters, the count
            // goes 10, 4, 0, and the loop stops without waiting for more input.
            while (responseLength > 0 && line != null) {
                responseBuilder.append(line);
                responseLength -= line.length();

                line = responseReader.readLine();
            }

            // This is reached only when reading finishes. Any earlier exception leaves response as
            // the empty string, so callers cannot tell a failure from an empty reply.
            response = responseBuilder.toString();

        } catch (IOException e){
            Messenger.error("Connection:getResponseForRequest","I/O: "+e.getMessage());
            if (httpUrlConnection != null)
                httpUrlConnection.disconnect();
            httpUrlConnection = null;
        }catch (Exception e) {
            Messenger.error("Connection:getResponseForRequest",e.toString()+": "+e.getMessage());
            if (httpUrlConnection != null)
                httpUrlConnection.disconnect();
            httpUrlConnection = null;
        } finally {
            //Cleanup
            if (httpUrlConnection != null && !stayConnected)
                httpUrlConnection.disconnect();
            try {
                if (outputStream != null)
                    outputStream.close();
                if (responseReader != null)
                    responseReader.close();
            }catch (Exception e){
                Messenger.error("Connection:getResponseForRequest", "Cannot close stream: " + e.getMessage());
            }
        }

        return response;
    }
}

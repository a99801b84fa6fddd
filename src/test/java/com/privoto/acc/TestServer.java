/*
 * Serves fixed responses over HTTP on localhost port 18089, waiting while another process holds
 * the port. serve registers one body per path and returns the server so calls chain, and close
 * stops it, so try-with-resources fits.
 */
package com.privoto.acc;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;

/**
 * The remote side of the sample data: an HTTP server on localhost:18089, the address the
 * resource arrays name. A test adds the paths it needs and closes the server at its end.
 */
final class TestServer implements AutoCloseable
{
    final HttpServer server;

    TestServer() throws IOException, InterruptedException
    {
        HttpServer bound = null;
        // Another test run on this machine may hold the port for a while.
        for (int attempt = 0; bound == null; attempt++)
        {
            try
            {
                bound = HttpServer.create(new InetSocketAddress("localhost", 18089), 0);
            }
            catch (BindException e)
            {
                // The loop sleeps 200 ms after each failure and rethrows on the 601st, after about
                // 600 × 200 ms = 120 seconds of retries.
                if (attempt == 600)
                    throw e;
                Thread.sleep(200);
            }
        }
        server = bound;
        server.start();
    }

    TestServer serve(String path, String contentType, byte[] body)
    {
        server.createContext(path, exchange ->
        {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The length is declared up front; an empty body gives length 0, which HttpExchange
            // takes as chunked encoding with no data.
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(body);
            }
        });
        return this;
    }

    @Override
    public void close()
    {
        // A delay of 0 stops the server at once without waiting for exchanges in progress.
        server.stop(0);
    }
}

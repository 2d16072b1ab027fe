package sollerix.lib.net;

import sollerix.lib.Shared;
import sollerix.lib.UserAccount;
import sollerix.lib.db.lib.JsonRequest;
import sollerix.lib.settings.Preferences;

import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Clase encargada de ejecutar peticiones a través de la red
 */
public class WebClient {

    public enum ActionType { None, Json, Form }

    private ActionType actionType = ActionType.None;
    private ResponseCallback callback;
    private boolean keepLineBreaks;

    /**
     * Interfaz para invocar al método cuando vuelve la petición de red
     */
    public interface ResponseCallback {
        void onResponse(WebResponse response);
    }

    /**
     * Inicia la clase sin EOL
     */
    public WebClient() { }

    /**
     * Inicia la clase con el parámetro opcional de incluir EOL
     *
     * @param keepLineBreaks True para añadir EOL, false para ignorarlos
     */
    public WebClient(boolean keepLineBreaks) {
        this.keepLineBreaks = keepLineBreaks;
    }

    //region Public Properties

    /**
     * Establece el tipo de acción de la petición Web
     *
     * @param actionType Tipo de acción
     */
    public void setActionType(ActionType actionType) {
        this.actionType = actionType;
    }

    /**
     * Establece la instancia a la que llamar una vez finalizada la petición
     *
     * @param callback Instancia a la llamada una vez finalizada
     */
    public void setCallback(ResponseCallback callback) {
        this.callback = callback;
    }

    //endregion

    /**
     * Inicia una petición Web de obtención de información.
     * Utiliza un tiempo de espera de lectura de 30 segundos.
     *
     * @param url Dirección Web a la que pedir la información
     */
    public void get(String url) {
        int readTimeout = 30;

        requestAsync(url, null, readTimeout);
    }

    /**
     * Inicia una petición Web de obtención de información.
     * Se especifica el tiempo de espera de lectura.
     *
     * @param url Dirección Web a la que pedir la información
     * @param readTimeout Tiempo de espera de lectura
     */
    public void get(String url, int readTimeout) {
        requestAsync(url, null, readTimeout);
    }

    /**
     * Inicia una petición Web enviando la información del objeto indicado
     *
     * @param url Dirección Web a la que enviar la información
     * @param data Objeto con al información a enviar, ya convertido
     */
    public void requestWithParams(String url, JsonRequest data) {
        requestWithBody(url, data.getNetwork(), data.toString());
    }

    /**
     * Inicia una petición Web sin cuerpo en un hilo aparte.
     *
     * @param url Dirección Web a la que enviar la información
     * @param headers Lista de cabeceras con parámetros adicionales para la conexión de red
     * @param readTimeout Tiempo de espera de lectura en segundos
     */
    public void requestAsync(final String url, final HeaderList headers, final int readTimeout) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                performRequest(url, headers, readTimeout, "");
            }
        }).start();
    }

    /**
     * Inicia una petición Web en un hilo aparte.
     * La petición puede realizarse con un cuerpo que contenga la información a enviar.
     *
     * @param url Dirección Web a la que enviar la información
     * @param headers Lista de cabeceras con parámetros adicionales para la conexión de red
     * @param readTimeout Tiempo de espera de lectura
     * @param body Cuerpo de la petición que contiene las variables a pasar por ejemplo por POST
     */
    public void requestAsync(final String url, final HeaderList headers, final int readTimeout, final String body) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                performRequest(url, headers, readTimeout, body);
            }
        }).start();
    }

    /**
     * Inicia una petición Web con un cuerpo.
     * Utiliza un tiempo de espera de lectura de 30 segundos.
     *
     * @param url Dirección Web a la que pedir la información
     * @param headers Lista de cabeceras HTTP con información a enviar, como el ContentType, token de autorización JWT, etc
     * @param body Cuerpo de la petición con los parámetros o datos a enviar
     */
    public void requestWithBody(String url, HeaderList headers, String body) {
        int readTimeout = 30;

        requestAsync(url, headers, readTimeout, body);
    }

    //region Helpers

    /**
     * Abre una conexión de red simple.
     *
     * @param input Instancia de la URL a la que conectar
     * @param connTimeout Tiempo de espera de conexión en segundos
     * @param readTimeout Tiempo de espera de lectura en segundos
     * @param type Tipo de petición a enviar
     * @return Instancia para utilizar la conexión HTTP, o null si no se pudo abrir
     */
    /**
     * With the "server" setting set to a base such as http://127.0.0.1:8089, a request for
     * http://host:port/path goes to base/host:port/path; unset, the URL stays as it is.
     */
    public static URL toServer(URL url) throws MalformedURLException {
        String base = Preferences.getInstance().getString("server", "");
        return base.length() == 0 ? url : new URL(base + "/" + url.getAuthority() + url.getFile());
    }

    public static HttpURLConnection openConnection(URL input, int connTimeout, int readTimeout, ActionType type) {
        return openConnection(input, connTimeout, readTimeout, type, false);
    }

    /**
     * Abre una conexión de red simple.
     *
     * @param input Instancia de la URL a la que conectar
     * @param connTimeout Tiempo de espera de conexión en segundos
     * @param readTimeout Tiempo de espera de lectura en segundos
     * @param type Tipo de petición a enviar
     * @param withAuth Prepara la petición para incluir el token de autorización JWT en las peticiones
     * @return Instancia para utilizar la conexión HTTP, o null si no se pudo abrir
     */
    public static HttpURLConnection openConnection(URL input, int connTimeout, int readTimeout, ActionType type, boolean withAuth) {
        HttpURLConnection conn = null;

        try {
            conn = (HttpURLConnection) toServer(input).openConnection();

            // This is a static setting on HttpURLConnection, so it applies to every connection
            // opened afterwards in the process, not only this one.
            HttpURLConnection.setFollowRedirects(false);
            conn.setUseCaches(false);
            // Timeouts arrive in seconds and the connection expects milliseconds, so 30 becomes
            // 30000.
            conn.setConnectTimeout(connTimeout * 1000);
            conn.setReadTimeout(readTimeout * 1000);
            conn.setRequestProperty("Accept-Encoding", "utf-8");

            if (withAuth && Shared.AppConfig.getAccountConfig().isEnabled()) {
                UserAccount account = UserAccount.load();

                if (account.isValid() && account.isNotExpired()) {
                    conn.setRequestProperty("Authorization", "Bearer " + account.getToken());
                }
            }

            // Form and Json both send POST with their own Content-Type; any other type, None
            // included, uses GET with no Content-Type.
            String method;
            if (type == ActionType.Form) {
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                method = "POST";
            }
            else if (type == ActionType.Json) {
                conn.setRequestProperty("Content-Type", "application/json");
                method = "POST";
            }
            else {
                method = "GET";
            }

            conn.setRequestMethod(method);
        }
        catch (Exception e) {
            conn = null;
        }

        return conn;
    }

    /**
     * Devuelve el resultado de la petición
     */
    private void deliverResponse(final WebResponse response) {
        // Without a callback the result is dropped, but the request itself still runs.
        if (callback == null) return;

        // Posting to the main looper makes the callback run on the UI thread, not on the worker
        // thread that did the request.
        Handler mainHandler = new Handler(Looper.getMainLooper());

        mainHandler.post(new Runnable(){
            @Override
            public void run() {
                callback.onResponse(response);
            }
        });
    }

    /**
     * Convierte una variable en parámetro de URL
     *
     * @param value Valor con el texto a convertir
     * @return Instancia en formato URL
     */
    public static String urlEncode(String value) {
        try {
            // UTF-8 is always supported by the platform, so the empty-string fallback is not
            // expected in practice.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            return "";
        }
    }

    /**
     * Convierte un parámetro de URL en variable
     *
     * @param value Valor con el texto a convertir
     * @return Instancia en formato texto
     */
    public static String urlDecode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();

            return "";
        }
    }

    /**
     * Obtiene la información de una petición de red
     *
     * @param requestUrl Dirección Web a la que pedir la información
     * @param headerList Lista de cabeceras de la petición
     * @param requestTimeout Tiempo de espera límite de la conexión
     */
    private void performRequest(String requestUrl, HeaderList headerList, int requestTimeout, String body) {

        // NoConnection is passed directly because fromCode(0) would return Unknown, which shares
        // code 0 and is declared first.
        if (!Preferences.getInstance().canUseNetwork()) {
            deliverResponse(new WebResponse(WebResponse.StatusCodeType.NoConnection, ""));
            return;
        }

        if (body == null) {
            body = "";
        }

        // When no type was set, it is inferred for this request only and not stored in the field.
        // A body starting with "{" is taken as Json; any other non-empty body is taken as Form,
        // and an empty body keeps None.
        ActionType requestType = actionType;
        if (requestType == ActionType.None && body.length() > 0) {
            requestType = body.startsWith("{") ? ActionType.Json : ActionType.Form;
        }

        String data = "";
        StringBuilder all = new StringBuilder();
        BufferedReader reader = null;
        HttpURLConnection conn = null;
        int statusCode = 0;

        try {
            URL url = new URL(requestUrl);

            // The connect timeout comes from preferences, while requestTimeout is used only as the
            // read timeout.
            conn = openConnection(url, Preferences.getInstance().getConnectionTimeOut(), requestTimeout, requestType);

            if (conn == null) {
                // fromCode(0) yields Unknown, the status used when no connection object could be
                // built.
                deliverResponse(new WebResponse(WebResponse.StatusCodeType.fromCode(0), ""));
                return;
            }

            // Extra headers are added after openConnection, so they sit alongside its Content-Type
            // and Authorization values rather than overwriting them.
            if (headerList != null) {
                for (Header head : headerList.getHeaders()) {
                    conn.addRequestProperty(head.getName(), head.getValue());
                }
            }

            // The body must be written before reading the response code, since reading the
            // response ends the request.
            if (body.length() > 0) {
                conn.setDoOutput(true);
                OutputStreamWriter osw = new OutputStreamWriter(conn.getOutputStream());

                osw.write(body);
                osw.close();
            }

            conn.connect();

            // The status is read before getInputStream. If getInputStream then throws an
            // IOException, which HttpURLConnection does for error statuses, the catch block still
            // reports the real HTTP code, with the exception message as body.
            statusCode = conn.getResponseCode();

            InputStream in = conn.getInputStream();
            if (in != null) {
                InputStreamReader isr = new InputStreamReader(in);

                reader = new BufferedReader(isr);
                while ((data = reader.readLine()) != null) {
                    all.append(data);
                    // readLine strips line terminators, so without this flag the lines are joined
                    // directly. For example, "a\nb\n" becomes "ab"; with the flag it becomes
                    // "a\nb\n", which WebResponse trims to "a\nb".
                    if (keepLineBreaks) all.append("\n");
                }

                isr.close();
                in.close();
            }

            deliverResponse(new WebResponse(WebResponse.StatusCodeType.fromCode(statusCode), all.toString()));
        }
        catch (MalformedURLException mue) {
            deliverResponse(new WebResponse(WebResponse.StatusCodeType.InvalidUrl, mue.getMessage()));
        }
        catch (IOException e) {
            // If the failure happens before a response arrives, statusCode is still 0 and the
            // response reports Unknown.
            deliverResponse(new WebResponse(WebResponse.StatusCodeType.fromCode(statusCode), e.getMessage()));
        }
        catch (Exception e) {
            deliverResponse(new WebResponse(WebResponse.StatusCodeType.fromCode(statusCode), e.getMessage()));
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) { }
            }
            // The connection is disconnected on every path, including early failures after it was
            // opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    //endregion
}

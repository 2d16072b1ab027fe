/*
 * Holds the outcome of a web request as a status from the nested StatusCodeType enum plus a
 * response body. The constructor normalizes the body, and the getters expose both values
 * unchanged.
 */
package sollerix.lib.net;

/**
 * Resultado simplificado de una petición Web con información sencilla
 */
public class WebResponse {

    private StatusCodeType status = StatusCodeType.Unknown;
    private String body = "";

    public enum StatusCodeType  {
        Error(-1),
        Unknown(0),
        NoConnection(0),
        InvalidUrl(1),
        OK(200),
        Created(201),
        Accepted(202),
        NonAuthoritative(203),
        NoContent(204),
        PartialContent(206),
        Found(302),
        BadRequest(400),
        Unauthorized(401),
        PaymentRequired(402),
        Forbidden(403),
        NotFound(404),
        MethodNotAllowed(405),
        NotAcceptabled(406),
        RequestTimeout(408),
        Gone(410),
        UnsupportedMediaType(415),
        AuthenticationTimeout(419),
        TooManyRequests(429),
        NoResponse(444),
        Redirect(451),
        InternalServerError(500),
        NotImplemented(501),
        BadGateway(502),
        ServiceUnavailable(503);

        private int code;

        StatusCodeType(int code) {
            this.code = code;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code matches.
         * Unknown and NoConnection share 0, so fromCode(0) yields Unknown, and NoConnection only
         * appears when passed by name. A code with no constant, such as 304, also falls back to
         * Unknown.
         */
        public static StatusCodeType fromCode(int code) {
            for (StatusCodeType type : StatusCodeType.values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            return Unknown;
        }

        public int getCode() {
            return code;
        }
    }

    //region Constructors

    /**
     * Iniciador de la clase
     *
     * @param status Estado HTTP de respuesta
     * @param body Información obtenida
     */
    public WebResponse(StatusCodeType status, String body) {
        this.status = status;
        // A null body becomes an empty string, and trimming removes surrounding whitespace, so a
        // body built with trailing line breaks loses its final "\n".
        this.body = (body == null ? "" : body).trim();
    }

    //endregion

    //region Public properties

    /**
     * Estado HTTP de respuesta
     */
    public StatusCodeType getStatus() {
        return status;
    }

    /**
     * Información obtenida
     */
    public String getBody() {
        return body;
    }

    //endregion
}

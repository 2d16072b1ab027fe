package sollerix.lib.permissions;

/**
 * Clase base para almacenar cada uno de los permisos de la aplicación
 */
public class Permission {

    private String name;
    /**
     * A permission counts as not granted until setState is called with a granted code.
     */
    private PermissionType state = PermissionType.Denied;
    private boolean required;
    /**
     * This value is used as a string resource id for the permission text, as PermissionList passes
     * R.string entries.
     */
    private int requestCode;
    private boolean showRationale;

    //region Constructor

    /**
     * Iniciador de la clase, para establecer los parámetros del permiso
     *
     * @param name Nombre del permiso
     * @param required True si necesita que lo acepte, false en caso contrario
     * @param requestCode Identificador del texto del permiso
     */
    public Permission(String name, boolean required, int requestCode) {
        this.name = name;
        this.required = required;
        this.requestCode = requestCode;
    }

    //endregion

    //region Public properties

    /**
     * Nombre del permiso
     */
    public String getName() {
        return name;
    }

    /**
     * Establece el estado del permiso a partir de su código
     */
    public void setState(int state) {
        this.state = PermissionType.fromCode(state);
    }

    /**
     * Indica si mostrar el mensaje de justificación de la solicitud del permiso
     */
    public void setShowRationale(boolean showRationale) {
        this.showRationale = showRationale;
    }

    /**
     * Indica que el permiso es obligatorio de aceptar
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * Identificador del texto del permiso
     */
    public int getRequestCode() {
        return requestCode;
    }

    /**
     * Indica si se ha otorgado el permiso
     */
    public boolean isGranted() {
        return state == PermissionType.Granted;
    }

    //endregion

    /**
     * Estado del permiso
     */
    public enum PermissionType {
        /**
         * These codes match Android's PERMISSION_DENIED (-1) and PERMISSION_GRANTED (0), so
         * checkSelfPermission results can be passed straight to setState.
         */
        Denied(-1),
        Granted(0);

        private int code;

        /**
         * Iniciador de la clase
         *
         * @param code Número de código del estado
         */
        PermissionType(int code) {
            this.code = code;
        }

        //region Public properties

        /**
         * Devuelve el estado almacenado por el número de opción
         *
         * @param code Número de código del estado
         * @return Estado del permiso, Denied si el código no se reconoce
         */
        public static PermissionType fromCode(int code) {
            // Any unrecognised code maps to Denied, so an unexpected value never reads as granted.
            for (PermissionType type : PermissionType.values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return Denied;
        }

        //endregion
    }
}

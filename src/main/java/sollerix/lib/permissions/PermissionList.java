package sollerix.lib.permissions;

import sollerix.lib.R;
import sollerix.lib.settings.Preferences;

import android.Manifest;
import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

/**
 * Lista de permisos de la aplicación
 */
@SuppressWarnings("unused")
public class PermissionList extends ArrayList<Permission> {

    private boolean allRequiredGranted;
    private boolean allRequested;
    /**
     * Before API 23 (M), permissions are granted at install time. In that case the list stays
     * empty, activity stays null, and both flags are fixed at true.
     */
    private boolean legacy = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    private FragmentActivity activity;

    //region Constructor

    /**
     * Iniciador del objeto
     *
     * @param activity Actividad que utiliza los permisos
     */
    public PermissionList(FragmentActivity activity) {
        if (legacy) {
            allRequiredGranted = true;
            allRequested = true;
        }
        else {
            this.activity = activity;

            // Defaults must be registered before refreshStates, which only inspects permissions
            // already in the list.
            registerDefaults();
            refreshStates();
        }
    }

    //endregion

    //region Private methods

    /**
     * Añade a la lista el permiso indicado
     *
     * @param name Nombre del permiso
     * @param required True si necesita que lo acepte, false en caso contrario
     * @param requestCode Identificador del texto del permiso
     */
    private void addPermission(String name, boolean required, int requestCode) {
        super.add(new Permission(name, required, requestCode));
    }

    /**
     * Añade los permisos necesarios por defecto añadidos en el proyecto
     */
    @SuppressLint("InlinedApi")
    private void registerDefaults() {
        addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true, R.string.permission_external_storage);
        addPermission(Manifest.permission.ACCESS_FINE_LOCATION, true, R.string.permission_location);
    }

    //endregion

    //region Public properties

    /**
     * Comprueba el estado de los permisos, por si ya se han confirmado previamente
     */
    @SuppressLint("NewApi")
    public void refreshStates() {
        // Skipping on legacy is required because activity is null there.
        if (legacy)
            return;

        Preferences prefs = Preferences.getInstance();

        // Both flags start true and are only lowered inside the loop, so an empty list reports
        // everything granted and requested.
        allRequiredGranted = true;
        allRequested = true;
        for (Permission permission : this) {
            permission.setState(activity.checkSelfPermission(permission.getName()));
            if (!permission.isGranted()) {
                boolean wasRequested = prefs.isPermissionAsked(permission.getName());

                if (!wasRequested) {
                    allRequested = false;
                }

                // A required permission takes its rationale flag only from the stored "asked"
                // preference. An optional one never asked falls back to the system's own rationale
                // answer.
                if (permission.isRequired()) {
                    allRequiredGranted = false;
                }
                else if (!wasRequested){
                    wasRequested = activity.shouldShowRequestPermissionRationale(permission.getName());
                }
                permission.setShowRationale(wasRequested);
            }
        }
    }

    /**
     * Actualiza el estado de los permisos con el resultado de la solicitud
     */
    public void onRequestPermissionsResult(String[] permissions, int[] grantResults) {
        Preferences prefs = Preferences.getInstance();

        // permissions and grantResults are parallel arrays: grantResults[idx] is the result for
        // permissions[idx].
        for (int idx = 0; idx < permissions.length; idx++) {
            for (Permission permission : this) {
                if (permissions[idx].equals(permission.getName())) {
                    permission.setState(grantResults[idx]);
                }
                if (!permission.isRequired()) {
                    prefs.setPermissionAsked(permission.getName(), true);
                }
            }
        }

        // The required flag is recomputed from all entries, so permissions absent from this result
        // keep their previous state in the calculation.
        allRequiredGranted = true;
        for (Permission permission : this) {
            if (!permission.isGranted()) {
                allRequested = false;

                if (permission.isRequired()) {
                    allRequiredGranted = false;
                }
            }
        }
    }

    /**
     * Guarda las preferencias de permisos pedidos, solo para aquellos que se piden
     */
    public void saveRequested() {
        Preferences prefs = Preferences.getInstance();

        for (Permission permission : this) {
            // Only optional permissions still missing are recorded as asked; required ones are
            // never stored here.
            if (!permission.isGranted() && !permission.isRequired()) {
                prefs.setPermissionAsked(permission.getName(), true);
            }
        }
    }

    /**
     * Indica que todos los permisos obligatorios han sido concedidos
     */
    public boolean isAllRequiredGranted() {
        return this.allRequiredGranted;
    }

    /**
     * Indica que todos los permisos se han pedido
     */
    public boolean isAllRequested() {
        return this.allRequested;
    }

    /**
     * Devuelve los nombres de los permisos no concedidos
     */
    public String[] getNotGranted() {
        ArrayList<String> list = new ArrayList<>();

        for (Permission permission : this) {
            if (!permission.isGranted()) {
                list.add(permission.getName());
            }
        }

        // Returns an empty array when everything is granted, which is always the case on legacy
        // devices.
        return list.toArray(new String[list.size()]);
    }

    //endregion
}

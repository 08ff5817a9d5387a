package app.checks;

/**
 * Answers whether the app holds runtime permissions (Permissions.PermissionChecker implements it).
 */
public interface PermissionsCheck {

    boolean hasStoragePermission();

    boolean hasContactsPermission();

    boolean hasPermissions(String... permissions);
}

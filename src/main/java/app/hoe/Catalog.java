package app.hoe;

/**
 * The scoped specs of the special list; the menu that lists them reads them under this type.
 */
public interface Catalog extends ScopedWeaponSpec {
}

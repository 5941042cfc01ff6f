/*
 * Stores and reads settings in a Bukkit FileConfiguration, keyed by a name: trust, member and
 * admin lists of player UUID strings, an owner, fuel, boolean flags, hologram settings, and
 * locations encoded as text. Every key prefix, suffix, separator and fallback text comes from a
 * private siteN method. Each siteN method links a call site once through a bootstrap method on
 * Dispatcher or CallDispatcher, caches the result in a CallSiteLinkage cell, and then invokes its
 * target. Conversions such as text to UUID or number also go through such call sites. The
 * constructor must run first, because it fills the shared static config, file and instance. Every
 * write to config is followed by instance.save(), which rewrites the whole file; the read methods
 * never save.
 */
package app;

import app.strings.Dispatcher;
import app.hologram.Hologram;
import app.hologram.dispatch.CallDispatcher;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

/**
 * All public members are static except the constructor and save. The static mutators reach save
 * through instance, so they throw NullPointerException until an object has been constructed.
 */
public class RegionConfig {
    /**
     * Shared by every static method. The constructor replaces it, so the last RegionConfig built
     * decides which configuration all calls read and write.
     */
    private static FileConfiguration config;
    /**
     * Target file of save(); only the constructor writes it.
     */
    private static File configFile;

    /**
     * Assigns the static fields through this, so building a second object redirects every static
     * method to the new configuration and file.
     */
    public RegionConfig(FileConfiguration config, File configFile) {
        this.config = config;
        this.configFile = configFile;
        instance = this;
    }

    /**
     * Set by the constructor. The static mutators call instance.save() through it, because save is
     * the one instance method.
     */
    private static RegionConfig instance;

    /**
     * Reads the string list under site1()+name+site0() and checks whether it holds the player's
     * UUID in its toString form. Bukkit's getStringList gives an empty list for a missing path
     * when no default is set, so an unknown name yields false.
     */
    public static boolean isTrusted(Player player, String name) {
		return config.getStringList(site1()+name+site0()).contains(player.getUniqueId().toString());
	}
	
    /**
     * True when the player's UUID string is in either of two lists. The first key uses the
     * bootstrap constants 52 and 116, like addAdmin. The second uses 52 and 115, like isTrusted
     * and addMember. The || stops at the first match, so the second list is read only when the
     * first lacks the UUID.
     */
    public static boolean isAllowed(Player player, String name) {
		return config.getStringList(site3()+name+site2()).contains(player.getUniqueId().toString())
				|| config.getStringList(site5()+name+site4()).contains(player.getUniqueId().toString());
	}
	
    /**
     * Writes the whole in-memory configuration to configFile. An IOException is printed and
     * swallowed, so callers get no signal, and the change stays only in memory until a later save
     * succeeds.
     */
    public void save() {
		try {
			config.save(configFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Stores the owner as the UUID's string form, replacing any previous value under that key.
     * getOwnerId reads it back through keys linked with the same constants, 52 and 53.
     */
    public static void setOwner(OfflinePlayer owner, String name) {
		config.set(site7()+name+site6(), owner.getUniqueId().toString());
		instance.save();
	}
	
    /**
     * The fuel goes through the site10 call site before it is stored. Every change is saved at
     * once.
     */
    public static void setFuel(String name, double fuel) {
		// site10 takes the primitive double and returns a Double, so the boxed value handed to
		// config.set is whatever that call site's target produces.
		config.set(site9()+name+site8(), site10(fuel));
		instance.save();
	}
	
    /**
     * Read, append, write back for the list under constants 52 and 115. The UUID string is
     * appended without a duplicate check, so adding the same player twice stores two entries.
     */
    public static void addMember(OfflinePlayer member, String name) {
		List<String> members = config.getStringList(site12()+name+site11());
		members.add(member.getUniqueId().toString());
		// Stores the updated list back under the key so that the save below persists it.
		config.set(site14()+name+site13(), members);
		instance.save();
	}
	
    /**
     * Same read, append and write as addMember, for the list under constants 52 and 116, which
     * getAdminNames and isAllowed's first check read. Duplicates are not filtered.
     */
    public static void addAdmin(OfflinePlayer member, String name) {
		List<String> members = config.getStringList(site16()+name+site15());
		members.add(member.getUniqueId().toString());
		config.set(site18()+name+site17(), members);
		instance.save();
	}
	
    /**
     * List.remove(Object) drops only the first equal entry. If addMember stored a UUID twice, one
     * call leaves one copy. Removing an absent UUID leaves the list unchanged, but it is still
     * written back and saved.
     */
    public static void removeMember(OfflinePlayer member, String name) {
		List<String> members = config.getStringList(site20()+name+site19());
		members.remove(member.getUniqueId().toString());
		config.set(site22()+name+site21(), members);
		instance.save();
	}

    /**
     * Mirror of removeMember for the list under constants 52 and 116. It also removes only the
     * first occurrence, and writes and saves even when nothing was removed.
     */
    public static void removeAdmin(OfflinePlayer member, String name) {
		List<String> members = config.getStringList(site24()+name+site23());
		members.remove(member.getUniqueId().toString());
		config.set(site26()+name+site25(), members);
		instance.save();
	}

    /**
     * Gives null when the key is absent. Otherwise it gives the stored string, which setFuel
     * writes.
     */
    public static String getFuel(String name) {
        // The key is looked up twice, once for this test and once below. Each lookup builds its
        // prefix and suffix anew through separate call sites with the same constants, 52 and 117.
        if (config.getString(site28()+name+site27()) == null) return null;
		return config.getString(site30()+name+site29());
	}
	
    /**
     * Returns null when the key is absent. Otherwise the stored text goes through site33, whose
     * (String)UUID call site does the conversion. Anything that target throws propagates unchanged
     * through CallSiteLinkage.pass.
     */
    public static UUID getOwnerId(String name) {
        if (config.getString(site32()+name+site31()) == null) return null;
		return site33(config.getString(site35()+name+site34()));
	}
	
    /**
     * Builds display text from the list under constants 52 and 115. Each entry is converted to a
     * UUID and compared with a UUID made from name itself; matching entries are skipped. Every
     * other entry becomes a player name followed by the site40 text, so the result ends with that
     * text. Example: entries a and b, neither matching, give name(a)+sep+name(b)+sep. An empty
     * list, or one where every entry matched, yields site43 instead.
     */
    public static String getMemberNames(String name) {
		StringBuilder members = new StringBuilder();
		for (String s : config.getStringList(site37()+name+site36())) {
            // site38 links with the constant 1 and site39 with 0 for their conversions.
            // site38(name) is recomputed on every pass through the loop.
            if (!site39(s).equals(site38(name)))
			members.append(site41(site42(s)).getName()).append(site40());
		}
		// If getName returns null, StringBuilder appends the text null. Such an entry still makes
		// the builder non-empty, so the fallback is not used.
		if (members.toString().isEmpty()) members.append(site43());
		return members.toString();
	}

    /**
     * Same procedure as getMemberNames, applied to the list under constants 52 and 116. Its call
     * sites, site44 to site51, are linked with the same constants as their counterparts in
     * getMemberNames.
     */
    public static String getAdminNames(String name) {
		StringBuilder members = new StringBuilder();
		for (String s : config.getStringList(site45()+name+site44())) {
            // Entries equal, as UUIDs, to the UUID made from name through site46 are left out. The
            // rest are converted with site50 and looked up with site49.
            if (!site47(s).equals(site46(name)))
			members.append(site49(site50(s)).getName()).append(site48());
		}
		// An empty list, or one whose entries were all skipped, gives the site51 fallback.
		if (members.toString().isEmpty()) members.append(site51());
		return members.toString();
	}
	
    /**
     * Writes a Boolean made from true under a prefix chosen by hologram type, followed by the
     * hologram's name. PRIMARY uses constant 120 and SECONDARY uses 121. Any other type writes
     * nothing and does not save.
     */
    public static void setEnabled(Hologram hologram) {
		if (hologram.getType() == ArmorStandState.PRIMARY) {
			config.set(site52()+hologram.getName(), site53(true));
			instance.save();
		}
		else if (hologram.getType() == ArmorStandState.SECONDARY) {
			config.set(site54()+hologram.getName(), site55(true));
			instance.save();
		}
	}

    /**
     * Removes the PRIMARY or SECONDARY entry for this hologram, using prefixes linked with the
     * same constants (120, 121) as setEnabled. Bukkit's set with null deletes the path. For other
     * types nothing is removed, but the file is still saved.
     */
    public static void clearSetting(Hologram hologram) {
		if (hologram.getType() == ArmorStandState.PRIMARY) {
			config.set(site56()+hologram.getName(), null);
		}
		else if (hologram.getType() == ArmorStandState.SECONDARY) {
			config.set(site57()+hologram.getName(), null);
		}
		instance.save();
	}

    /**
     * Inverse of formatLocation. It splits on the site58 text, which String.split treats as a
     * regular expression, and needs exactly six fields in the order world, x, y, z, yaw, pitch.
     * Any other field count returns null. Because split drops trailing empty strings, a text whose
     * last field is empty yields five fields and so null.
     */
    public static Location parseLocation(String value) {
        // Null, empty or all-whitespace input returns null, which matches formatLocation's empty
        // result for a null location.
        if (value == null || value.trim().equals("")) return null;
        String[] split = value.split(site58());
        if (split.length == 6) {
            // Server.getWorld gives null for an unknown world name. The Location is then built
            // with a null world rather than rejected.
            World world = site59().getWorld(split[0]);
            // The numeric fields go through call sites typed (String)double for x, y and z and
            // (String)float for yaw and pitch. Whatever those targets throw on bad text escapes
            // this method unchanged.
            double x = site60(split[1]);
            double y = site61(split[2]);
            double z = site62(split[3]);
            float yaw = site63(split[4]);
            float pitch = site64(split[5]);
            return new Location(world, x, y, z, yaw, pitch);
        } return null;
    }

    /**
     * Joins the world name (through site70) and the five coordinates, with the separators from
     * site69 down to site65 between them. All of those are linked with constant 122, like site58,
     * so parseLocation can split the result back into six fields. Concatenation writes the Double
     * and Float toString forms. A null location gives the empty string. Otherwise the location
     * must have a world, because getWorld().getName() is called directly.
     */
    public static String formatLocation(Location location) {
        if (location == null) return "";
        return site70(location.getWorld().getName())+site69()+location.getX()+site68()+location.getY()+site67()+location.getZ()+site66()+location.getYaw()+site65()+location.getPitch();
    }
	
    /**
     * Deletes two fixed keys, from constants 123 and 124, neither of which includes a name part.
     * It saves once, after both deletes.
     */
    public static void clearLocations() {
		config.set(site71(), null);
		config.set(site72(), null);
		instance.save();
	}
	
    /**
     * Stores the Boolean from site75 under a key linked with constants 52 and 125; getBoolean
     * reads the same pair.
     */
    public static void setBoolean(String name, boolean set) {
		config.set(site74()+name+site73(), site75(set));
		instance.save();
	}

    /**
     * Bukkit's getBoolean gives false for a missing or non-boolean path when no default is set, so
     * an unset flag reads as false.
     */
    public static boolean getBoolean(String name) {
		return config.getBoolean(site77()+name+site76());
	}

    /**
     * Lazily links and invokes one call site, the suffix in isTrusted. Cell 0 is read first. If it
     * is empty, a call site is bootstrapped through handle0 with the name get, the type ()String
     * and the constant 115. The result, or its LinkageError, is stored with keep, so later calls
     * skip bootstrapping.
     */
    private static String site0() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        // A null cell means not linked yet. If two threads arrive together, both may bootstrap,
        // but keep stores only the first result and both return whichever is in the cell.
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 115L), null);
            } catch (LinkageError error) {
                // A failed link, including a cached failure rethrown by handle0, is remembered in
                // the cell, so every later call rethrows the same error without retrying. Errors
                // that are not LinkageErrors are not caught here and leave the cell empty, so the
                // next call tries again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // get() rethrows a stored linkage error. Otherwise invokeExact runs the target, whose
            // type site() checked at link time to equal ()String, matching this cast and the empty
            // argument list exactly.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            // pass rethrows the throwable as is, checked or not, so callers see the target's own
            // exception rather than a wrapper.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds the static bootstrap method on Dispatcher with the type0 signature and caches the
     * handle in cell 1. Every site method that links a get call site shares this handle. A
     * ReflectiveOperationException is turned into a LinkageError by failure, so it is cached like
     * any other linkage failure.
     */
    private static MethodHandle handle0() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", type0()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the cached error when the lookup failed, so every site method that needs this
        // handle fails the same way.
        return (MethodHandle) linked.get();
    }

    /**
     * Signature the Dispatcher bootstrap must have: a lookup, a name, a call site type and one
     * long constant, returning a CallSite.
     */
    private static MethodType type0() {
        Class<?>[] arguments = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, arguments);
    }

    /**
     * Type of every get call site: no arguments, returns String.
     */
    private static MethodType type1() {
        Class<?>[] arguments = {};
        return MethodType.methodType(String.class, arguments);
    }

    /**
     * Cell 2, constant 52, the constant most key prefixes in this class use. isTrusted puts it
     * before the name.
     */
    private static String site1() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3, constant 116; suffix of the first list key isAllowed reads.
     */
    private static String site2() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 116L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4, constant 52; prefix of isAllowed's first list key.
     */
    private static String site3() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5, constant 115; suffix of isAllowed's second list key.
     */
    private static String site4() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 115L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6, constant 52; prefix of isAllowed's second list key.
     */
    private static String site5() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7, constant 53; suffix of the owner key in setOwner.
     */
    private static String site6() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 53L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8, constant 52; prefix of the owner key in setOwner.
     */
    private static String site7() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9, constant 117; suffix of the fuel key in setFuel.
     */
    private static String site8() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 117L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10, constant 52; prefix of the fuel key in setFuel.
     */
    private static String site9() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Converts setFuel's double through a CallDispatcher call site in cell 11, named call, typed
     * (double)Double and linked with the constants 0 and 1. The primitive parameter keeps the
     * invokeExact signature identical to type3.
     */
    private static Double site10(double arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type3(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (Double) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Like handle0, but for CallDispatcher's bootstrap, whose type2 signature takes an extra int.
     * It is cached in cell 12 and used by every site method that links a call call site.
     */
    private static MethodHandle handle1() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12,
                        MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", type2()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(12, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature for CallDispatcher: a lookup, a name, a type, a long and an int,
     * returning a CallSite.
     */
    private static MethodType type2() {
        Class<?>[] arguments = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, arguments);
    }

    /**
     * Call site type for site10: primitive double in, boxed Double out.
     */
    private static MethodType type3() {
        Class<?>[] arguments = {Double.TYPE};
        return MethodType.methodType(Double.class, arguments);
    }

    /**
     * Cell 13, constant 115; suffix of the key addMember reads.
     */
    private static String site11() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 115L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14, constant 52; prefix of the key addMember reads.
     */
    private static String site12() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 15, constant 115; suffix of the key addMember writes back.
     */
    private static String site13() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 115L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16, constant 52; prefix of the key addMember writes back.
     */
    private static String site14() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 17, constant 116; suffix of the key addAdmin reads.
     */
    private static String site15() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 116L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 18, constant 52; prefix of the key addAdmin reads.
     */
    private static String site16() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 19, constant 116; suffix of the key addAdmin writes back.
     */
    private static String site17() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 116L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20, constant 52; prefix of the key addAdmin writes back.
     */
    private static String site18() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 21, constant 115; suffix of the key removeMember reads.
     */
    private static String site19() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 115L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 22, constant 52; prefix of the key removeMember reads.
     */
    private static String site20() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 23, constant 115; suffix of the key removeMember writes back.
     */
    private static String site21() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 115L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 24, constant 52; prefix of the key removeMember writes back.
     */
    private static String site22() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 25, constant 116; suffix of the key removeAdmin reads.
     */
    private static String site23() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 116L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 26, constant 52; prefix of the key removeAdmin reads.
     */
    private static String site24() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 27, constant 116; suffix of the key removeAdmin writes back.
     */
    private static String site25() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 116L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 28, constant 52; prefix of the key removeAdmin writes back.
     */
    private static String site26() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 29, constant 117; suffix of the key getFuel tests for null.
     */
    private static String site27() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(29,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 117L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 30, constant 52; prefix of the key getFuel tests for null.
     */
    private static String site28() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(30,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 31, constant 117; suffix of the key whose value getFuel returns.
     */
    private static String site29() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(31,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 117L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 32, constant 52; prefix of the key whose value getFuel returns.
     */
    private static String site30() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(32,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 33, constant 53; suffix of the key getOwnerId tests for null.
     */
    private static String site31() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(33,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 53L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 34, constant 52; prefix of the key getOwnerId tests for null.
     */
    private static String site32() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(34,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Turns the stored owner text into a UUID through a CallDispatcher call site in cell 35, typed
     * (String)UUID and linked with constants 0 and 1.
     */
    private static UUID site33(String arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(35,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type4(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(35, null, error);
            }
        }
        try {
            return (UUID) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (String)UUID, the type shared by site33, site38, site39, site42, site46, site47 and site50.
     */
    private static MethodType type4() {
        Class<?>[] arguments = {String.class};
        return MethodType.methodType(UUID.class, arguments);
    }

    /**
     * Cell 36, constant 53; suffix of the key whose value getOwnerId converts.
     */
    private static String site34() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(36,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 53L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 37, constant 52; prefix of the key whose value getOwnerId converts.
     */
    private static String site35() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(37,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 38, constant 115; suffix of the list getMemberNames walks.
     */
    private static String site36() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(38);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(38,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 115L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 39, constant 52; prefix of the list getMemberNames walks.
     */
    private static String site37() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(39);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(39,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Converts the name passed to getMemberNames into the UUID that entries are compared with.
     * Cell 40, constants 1 and 1, unlike the 0 that site39 and site42 use for list entries.
     */
    private static UUID site38(String arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(40);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(40,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type4(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(40, null, error);
            }
        }
        try {
            return (UUID) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Converts each list entry for the comparison in getMemberNames; cell 41, constants 0 and 1.
     */
    private static UUID site39(String arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(41);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(41,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type4(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(41, null, error);
            }
        }
        try {
            return (UUID) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 42, constant 118; the text appended after every member name.
     */
    private static String site40() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(42);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(42,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 118L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Maps a UUID to an OfflinePlayer so its name can be read; cell 43, typed (UUID)OfflinePlayer,
     * constants 2 and 1. A null result from the target would make the getName call in
     * getMemberNames throw NullPointerException.
     */
    private static OfflinePlayer site41(UUID arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(43);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(43,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type5(), 2L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(43, null, error);
            }
        }
        try {
            return (OfflinePlayer) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (UUID)OfflinePlayer, the type shared by site41 and site49.
     */
    private static MethodType type5() {
        Class<?>[] arguments = {UUID.class};
        return MethodType.methodType(OfflinePlayer.class, arguments);
    }

    /**
     * Converts a list entry a second time, now for the player lookup; cell 44, constants 0 and 1.
     * getMemberNames therefore links separate call sites for the comparison and for the lookup.
     */
    private static UUID site42(String arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(44);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(44,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type4(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(44, null, error);
            }
        }
        try {
            return (UUID) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 45, constant 119; the text getMemberNames returns when nothing was appended.
     */
    private static String site43() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(45);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(45,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 119L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 46, constant 116; suffix of the list getAdminNames walks.
     */
    private static String site44() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(46);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(46,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 116L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 47, constant 52; prefix of the list getAdminNames walks.
     */
    private static String site45() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(47);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(47,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 48, constants 1 and 1; the UUID of getAdminNames' name argument.
     */
    private static UUID site46(String arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(48);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(48,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type4(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(48, null, error);
            }
        }
        try {
            return (UUID) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 49, constants 0 and 1; the UUID of each admin entry for the comparison.
     */
    private static UUID site47(String arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(49);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(49,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type4(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(49, null, error);
            }
        }
        try {
            return (UUID) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 50, constant 118; the text after each admin name.
     */
    private static String site48() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(50);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(50,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 118L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 51, (UUID)OfflinePlayer with constants 2 and 1; the player lookup for admin names.
     */
    private static OfflinePlayer site49(UUID arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(51);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(51,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type5(), 2L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(51, null, error);
            }
        }
        try {
            return (OfflinePlayer) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 52, constants 0 and 1; converts each entry for that player lookup.
     */
    private static UUID site50(String arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(52);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(52,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type4(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(52, null, error);
            }
        }
        try {
            return (UUID) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 53, constant 119; the fallback when getAdminNames appends nothing.
     */
    private static String site51() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(53);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(53,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 119L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 54, constant 120; the prefix setEnabled uses for PRIMARY holograms.
     */
    private static String site52() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(54);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(54,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 120L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 55, (boolean)Boolean with constants 1 and 1; turns setEnabled's true into the stored
     * value for PRIMARY.
     */
    private static Boolean site53(boolean arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(55);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(55,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type6(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(55, null, error);
            }
        }
        try {
            return (Boolean) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (boolean)Boolean, the type shared by site53, site55 and site75.
     */
    private static MethodType type6() {
        Class<?>[] arguments = {Boolean.TYPE};
        return MethodType.methodType(Boolean.class, arguments);
    }

    /**
     * Cell 56, constant 121; the prefix for SECONDARY holograms in setEnabled.
     */
    private static String site54() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(56);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(56,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 121L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 57; same type and constants as site53, but a separate cell, used for SECONDARY.
     */
    private static Boolean site55(boolean arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(57);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(57,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type6(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(57, null, error);
            }
        }
        try {
            return (Boolean) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 58, constant 120, the same as site52; the PRIMARY prefix clearSetting removes.
     */
    private static String site56() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(58);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(58,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 120L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(58, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 59, constant 121, like site54; the SECONDARY prefix in clearSetting.
     */
    private static String site57() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(59);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(59,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 121L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(59, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 60, constant 122; the separator parseLocation splits on, linked with the same constant
     * as formatLocation's separators.
     */
    private static String site58() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(60);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(60,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 122L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(60, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the Server whose getWorld resolves the first field; cell 61, typed ()Server,
     * constants 0 and 1.
     */
    private static Server site59() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(61);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(61,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type7(), 0L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(61, null, error);
            }
        }
        try {
            return (Server) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * ()Server, the type of site59.
     */
    private static MethodType type7() {
        Class<?>[] arguments = {};
        return MethodType.methodType(Server.class, arguments);
    }

    /**
     * Parses x; cell 62, (String)double, constants 1 and 1. The cast to primitive double matches
     * type8 exactly, as invokeExact requires.
     */
    private static double site60(String arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(62);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(62,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type8(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(62, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (String)double, the type shared by site60, site61 and site62.
     */
    private static MethodType type8() {
        Class<?>[] arguments = {String.class};
        return MethodType.methodType(Double.TYPE, arguments);
    }

    /**
     * Cell 63, same type and constants as site60; parses y.
     */
    private static double site61(String arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(63);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(63,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type8(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(63, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 64, same type and constants as site60; parses z.
     */
    private static double site62(String arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(64);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(64,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type8(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(64, null, error);
            }
        }
        try {
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Parses yaw; cell 65, (String)float, constants 2 and 1.
     */
    private static float site63(String arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(65);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(65,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type9(), 2L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(65, null, error);
            }
        }
        try {
            return (float) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (String)float, the type shared by site63 and site64.
     */
    private static MethodType type9() {
        Class<?>[] arguments = {String.class};
        return MethodType.methodType(Float.TYPE, arguments);
    }

    /**
     * Cell 66, same type and constants as site63; parses pitch.
     */
    private static float site64(String arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(66);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(66,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type9(), 2L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(66, null, error);
            }
        }
        try {
            return (float) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 67, constant 122; the separator before pitch in formatLocation.
     */
    private static String site65() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(67);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(67,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 122L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(67, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 68, constant 122; the separator before yaw.
     */
    private static String site66() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(68);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(68,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 122L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(68, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 69, constant 122; the separator before z.
     */
    private static String site67() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(69);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(69,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 122L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(69, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 70, constant 122; the separator before y.
     */
    private static String site68() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(70);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(70,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 122L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(70, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 71, constant 122; the separator before x.
     */
    private static String site69() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(71);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(71,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 122L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(71, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Turns the world name into the first field; cell 72, typed (Object)String, constants 2 and 1.
     * The parameter is Object so that the call matches type10 exactly for invokeExact.
     */
    private static String site70(Object arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(72);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(72,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type10(), 2L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(72, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (Object)String, the type of site70.
     */
    private static MethodType type10() {
        Class<?>[] arguments = {Object.class};
        return MethodType.methodType(String.class, arguments);
    }

    /**
     * Cell 73, constant 123; the first key clearLocations deletes.
     */
    private static String site71() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(73);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(73,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 123L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(73, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 74, constant 124; the second key clearLocations deletes.
     */
    private static String site72() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(74);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(74,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 124L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(74, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 75, constant 125; the suffix setBoolean writes under.
     */
    private static String site73() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(75);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(75,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 125L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(75, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 76, constant 52; the prefix setBoolean writes under.
     */
    private static String site74() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(76);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(76,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(76, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 77, (boolean)Boolean with constants 1 and 1; the value setBoolean stores for its flag.
     */
    private static Boolean site75(boolean arguments) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(77);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(77,
                        CallSiteLinkage.site(handle1(), MethodHandles.lookup(), "call", type6(), 1L, 1), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(77, null, error);
            }
        }
        try {
            return (Boolean) ((CallSite) linked.get()).getTarget().invokeExact(arguments);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 78, constant 125; the suffix getBoolean reads.
     */
    private static String site76() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(78);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(78,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 125L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(78, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 79, constant 52; the prefix getBoolean reads, and the last of the 80 cells.
     */
    private static String site77() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(79);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(79,
                        CallSiteLinkage.site(handle0(), MethodHandles.lookup(), "get", type1(), 52L), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(79, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact();
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Caches each bootstrapped call site (or its linkage failure) in its own cell, linked once on first use.
    private static final class CallSiteLinkage {
        /**
         * The linked object: a CallSite from site, or a MethodHandle from handle0 or handle1. It
         * is null when linking failed.
         */
        final Object value; 
        /**
         * The failure that get rethrows on every call; null on success.
         */
        final LinkageError error;
        /**
         * Every keep call in this class passes either a value with a null error or null with an
         * error.
         */
        CallSiteLinkage( Object value, LinkageError error ) {
          this.value = value;
          this.error = error;
        }
        /**
         * Publishes a result into its cell only if the cell is still null, then returns the cell's
         * content. Racing callers therefore all end up with the first stored entry, and a stored
         * entry is never overwritten.
         */
        static CallSiteLinkage keep( int cell, Object value, LinkageError error ) {
          CallSiteLinkage.cells.compareAndSet( cell, null, new CallSiteLinkage( value, error ) );
          return CallSiteLinkage.cells.get( cell );
        }
        /**
         * Hands back the linked value, or throws the stored error. The same error object is thrown
         * on each call.
         */
        Object get() {
          if ( error != null ) throw error;
          return value;
        }
        /**
         * One cell per site and handle method: the 78 site methods and 2 handle methods use
         * indices 0 to 79.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>( 80 );
      
        /**
         * Invokes the bootstrap with the given arguments; in every call from this class, the third
         * argument is the expected MethodType. A result that is not a CallSite, or whose target
         * has another type, is rejected. Those exceptions, like any other non-Error throwable, are
         * wrapped in BootstrapMethodError, a LinkageError, so the caller caches them. Errors pass
         * through unwrapped.
         */
        static Object site( MethodHandle bootstrap, Object... arguments  ) {
          try {
            final Object made = bootstrap.invokeWithArguments( arguments );
            if ( !( made instanceof CallSite ) )
              throw new ClassCastException();
            // Comparing with arguments[2] ensures the target type equals the exact signature the
            // site method later uses with invokeExact.
            if ( !( ( CallSite ) made ).getTarget().type().equals( arguments[ 2 ] ) ) 
              throw new WrongMethodTypeException(); 
            else return made;
          } 
          catch ( Error error ) { throw error; }
          catch ( Throwable thrown ) { throw new BootstrapMethodError( thrown ); }
      }
        /**
         * Runs a bootstrap that takes at least two parameters, the first being a Lookup, then
         * passes its result through MethodHandles.identity for the class in arguments[2], which
         * casts it to that class. Any other bootstrap gets BootstrapMethodError, and failures are
         * wrapped as in site.
         */
        static Object constant( MethodHandle bootstrap, Object... arguments ) {
          try {
            if ( bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType( 0 ) == MethodHandles.Lookup.class )
              return MethodHandles.identity( ( Class<?> ) arguments[ 2 ] )
                .invoke( bootstrap.invokeWithArguments( arguments ) );
            else throw new BootstrapMethodError();
          }
          catch ( Error error ) { throw error; }
          catch ( Throwable thrown ) { throw new BootstrapMethodError( thrown ); }
        }
        /**
         * Turns a reflective lookup failure into a LinkageError that keep can store. An underlying
         * LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error, and anything
         * else maps to IncompatibleClassChangeError. Example: a missing bootstrap method raises
         * NoSuchMethodException in findStatic and becomes a NoSuchMethodError with the same
         * message.
         */
        static LinkageError failure( ReflectiveOperationException cause ) {
          if ( cause.getCause() instanceof LinkageError )
            return ( LinkageError ) cause.getCause();
          else {
            LinkageError error = 
              new IncompatibleClassChangeError( cause.getMessage() );
            if ( cause instanceof IllegalAccessException )
            error = new IllegalAccessError( cause.getMessage() );
            if ( cause instanceof NoSuchMethodException )
            error = new NoSuchMethodError( cause.getMessage() );
            if ( cause instanceof NoSuchFieldException )
            error = new NoSuchFieldError( cause.getMessage() );
            // The new error's cause is the exception's own cause when it has one, else the
            // exception itself, so the original stack trace stays reachable.
            error.initCause( cause.getCause() == null ? cause : cause.getCause() );
            return error; 
          }
        }
        /**
         * Rethrows any throwable without wrapping. The unchecked cast to T is erased, so checked
         * exceptions escape methods that do not declare them. The method never returns; callers
         * write throw pass(...) only so the compiler sees the statement end.
         */
        @SuppressWarnings( "unchecked" )
        static <T extends Throwable> RuntimeException pass( Throwable thrown ) throws T {
          throw ( T ) thrown;
        }}
}

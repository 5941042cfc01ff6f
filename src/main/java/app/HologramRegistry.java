/*
 * Keeps static catalogues of hoe item specs sorted into numbered groups and a scoped group, plus
 * the list of live holograms, and spawns a hologram for a spec at a location. The constructor
 * fills the group lists and then the combined lists, so the durability and name lookups see specs
 * only after an instance has been built; each lookup scans in fill order and returns the first
 * match. Spawning creates a hidden armor stand, wraps it in a Hologram with one part per mount
 * offset, shows the parts, then runs two linked steps on it. Prefixes, key transforms, character
 * conversions and those steps all go through call sites from two bootstrap methods, cached per
 * slot in IndyLinkCell so each links once and a link failure is rethrown on every later call.
 */
package app;

import app.hoe.RangedWeaponSpec;
import app.hoe.ScopedWeaponSpec;
import app.hoe.WeaponSpec;
import app.combat.hoe.DiamondHoeA;
import app.combat.hoe.DiamondHoeB;
import app.combat.hoe.DiamondHoeC;
import app.combat.hoe.DiamondHoeD;
import app.combat.hoe.DiamondHoeSwing;
import app.combat.hoe.HoeVariantAlpha;
import app.combat.hoe.HoeVariantBeta;
import app.combat.hoe.HoeVariantGamma;
import app.gear.hoe.DiamondHoeGear;
import app.gear.hoe.PointHoeFlare;
import app.gear.hoe.PointHoeSpark;
import app.item.hoe.DiamondHoeDurability1044;
import app.item.hoe.DiamondHoeDurability1046;
import app.item.hoe.DiamondHoeDurability1148;
import app.item.hoe.DiamondHoeDurability1149;
import app.item.hoe.DiamondHoeSkinFour;
import app.item.hoe.DiamondHoeSkinOne;
import app.item.hoe.DiamondHoeSkinThree;
import app.item.hoe.DiamondHoeSkinTwo;
import app.item.hoe.ProbeHoeFirst;
import app.item.hoe.ProbeHoeSecond;
import app.item.hoe.SecondaryHoeA;
import app.item.hoe.SecondaryHoeB;
import app.hoe.primary.AdvancedHoeA;
import app.hoe.primary.AdvancedHoeB;
import app.hoe.primary.DiamondHoeVariant1124;
import app.hoe.primary.DiamondHoeVariant1126;
import app.hoe.primary.DiamondHoeVariant1181;
import app.hoe.primary.DiamondHoeVariant1182;
import app.hoe.primary.PrimaryHoeA;
import app.hoe.primary.PrimaryHoeB;
import app.hologram.item.set.DiamondHoeSeatA;
import app.hologram.item.set.DiamondHoeSeatB;
import app.hologram.item.set.DiamondHoeSeatC;
import app.hologram.item.set.DiamondHoeSeatD;
import app.hologram.item.set.DiamondHoeSkinA;
import app.hologram.item.set.DurableHoeSpec;
import app.hologram.item.set.HeavyHoeSpec;
import app.hologram.item.set.ReinforcedHoeSpec;
import app.hologram.item.set.SturdyHoeSpec;
import app.hologram.item.tier.BasicHoe;
import app.hologram.item.tier.DiamondHoeAlpha;
import app.hologram.item.tier.DiamondHoeBeta;
import app.hologram.item.tier.DiamondHoeDelta;
import app.hologram.item.tier.DiamondHoeGamma;
import app.hologram.item.tier.DiamondHoeSkinB;
import app.hologram.item.tier.DiamondHoeSkinC;
import app.hologram.item.tier.DiamondHoeSkinD;
import app.hologram.item.tier.DiamondHoeVariantA;
import app.hologram.item.tier.DiamondHoeVariantB;
import app.hologram.item.tier.DiamondHoeVariantC;
import app.hologram.item.tier.DiamondHoeVariantD;
import app.hologram.item.tier.ReinforcedHoe;
import app.tool.hoe.DiamondHoeBurst;
import app.tool.hoe.DiamondHoeCharge;
import app.tool.hoe.DiamondHoeFour;
import app.tool.hoe.DiamondHoeItemA;
import app.tool.hoe.DiamondHoeItemB;
import app.tool.hoe.DiamondHoeItemC;
import app.tool.hoe.DiamondHoeItemD;
import app.tool.hoe.DiamondHoeOne;
import app.tool.hoe.DiamondHoeSlash;
import app.tool.hoe.DiamondHoeSpread;
import app.tool.hoe.DiamondHoeThree;
import app.tool.hoe.DiamondHoeTwo;
import app.tool.hoe.DiamondHoeVariantI;
import app.tool.hoe.DiamondHoeVariantII;
import app.tool.hoe.DiamondHoeVariantQuad;
import app.tool.hoe.DiamondHoeVariantSingle;
import app.tool.hoe.DoubleHoeOffset;
import app.tool.hoe.HoeGripLeft;
import app.tool.hoe.HoeGripQuad;
import app.tool.hoe.HoeGripRight;
import app.tool.hoe.HoeGripSingle;
import app.tool.hoe.HoeLayoutFour;
import app.tool.hoe.HoeLayoutOne;
import app.tool.hoe.HoeLayoutThree;
import app.tool.hoe.HoeLayoutTwo;
import app.tool.hoe.HoeLevelEleven;
import app.tool.hoe.HoeLevelOne;
import app.tool.hoe.HoeLevelOneI;
import app.tool.hoe.HoeLevelOneL;
import app.tool.hoe.HoeProfileAlpha;
import app.tool.hoe.HoeProfileBeta;
import app.tool.hoe.HoeProfileDelta;
import app.tool.hoe.HoeProfileGamma;
import app.tool.hoe.HoeSkillFour;
import app.tool.hoe.HoeSkillOne;
import app.tool.hoe.HoeSkillThree;
import app.tool.hoe.HoeSkillTwo;
import app.tool.hoe.HoeSlotAlpha;
import app.tool.hoe.HoeSlotBeta;
import app.tool.hoe.HoeSlotDelta;
import app.tool.hoe.HoeSlotGamma;
import app.tool.hoe.HoeSwingGrid;
import app.tool.hoe.HoeSwingNarrow;
import app.tool.hoe.HoeSwingShort;
import app.tool.hoe.HoeSwingWide;
import app.tool.hoe.HoeVariantA;
import app.tool.hoe.HoeVariantB;
import app.tool.hoe.HoeVariantC;
import app.tool.hoe.HoeVariantD;
import app.tool.hoe.HoeVariantFour;
import app.tool.hoe.HoeVariantOne;
import app.tool.hoe.HoeVariantThree;
import app.tool.hoe.ProbeHoeFourth;
import app.tool.hoe.ProbeHoeThird;
import app.tool.hoe.QuadHoeNarrow;
import app.tool.hoe.QuadHoeRing;
import app.tool.hoe.QuadHoeWide;
import app.tool.hoe.QuadOffsetHoeB;
import app.tool.hoe.QuadOffsetHoeC;
import app.tool.hoe.QuadOffsetHoeD;
import app.tool.hoe.SingleHoeOffset;
import app.tool.hoe.SingleOffsetHoe;
import app.tool.hoe.SweepHoeLeft;
import app.combat.hoe.variants.DiamondHoe1158;
import app.combat.hoe.variants.DiamondHoe1159;
import app.combat.hoe.variants.DiamondHoe1160;
import app.combat.hoe.variants.DiamondHoe1161;
import app.combat.hoe.variants.DiamondHoeSpec;
import app.combat.hoe.variants.HoeSwingAlpha;
import app.combat.hoe.variants.HoeSwingBeta;
import app.combat.hoe.variants.HoeSwingGamma;
import app.strings.Dispatcher;
import app.hologram.Hologram;
import app.hologram.HologramPart;
import app.hologram.dispatch.CallDispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;

/**
 * All state is static; the constructor is the only instance member, and its job is to fill the
 * shared lists.
 */
public class HologramRegistry {
    /**
     * Holds the same specs as allItems, widened to WeaponSpec and copied once at the end of the
     * constructor, so later changes to allItems do not reach it.
     */
    private static List<WeaponSpec> registry = new ArrayList<>();
    /**
     * Concatenation of the groups in the order set at the end of the constructor; that order
     * decides which spec a lookup returns when two specs share a durability or key.
     */
    private static List<RangedWeaponSpec> allItems = new ArrayList<>();
    /**
     * Each group list is filled only by the constructor, and its getter hands out this live list
     * rather than a copy.
     */
    private static List<RangedWeaponSpec> groupOne = new ArrayList<>();
    private static List<RangedWeaponSpec> groupTwo = new ArrayList<>();
    private static List<RangedWeaponSpec> groupThree = new ArrayList<>();
    private static List<RangedWeaponSpec> groupFour = new ArrayList<>();
    private static List<RangedWeaponSpec> groupFive = new ArrayList<>();
    private static List<RangedWeaponSpec> groupSix = new ArrayList<>();
    private static List<RangedWeaponSpec> groupSeven = new ArrayList<>();
    private static List<RangedWeaponSpec> groupEight = new ArrayList<>();
    private static List<RangedWeaponSpec> groupNine = new ArrayList<>();

    private static List<RangedWeaponSpec> groupTen = new ArrayList<>();
    private static List<RangedWeaponSpec> groupEleven = new ArrayList<>();
    /**
     * These specs are also copied into allItems, between groupFive and groupEight, so
     * findItemByDurability and findItemByName can return one of them typed as RangedWeaponSpec.
     */
    private static List<ScopedWeaponSpec> specialItems = new ArrayList<>();

    /**
     * The holograms that are placed now: spawning adds to it and Hologram.remove takes away.
     */
    private static List<Hologram> holograms = new ArrayList<>();

    /**
     * Returns a snapshot, so a caller can iterate while holograms are registered or unregistered;
     * the Hologram objects inside are still shared.
     */
    public static List<Hologram> getHolograms() {
        return new ArrayList<>(holograms);
    }

    /**
     * There is no duplicate check, so registering the same hologram twice stores it twice.
     */
    public static void register(Hologram hologram) {
        holograms.add(hologram);
    }

    /**
     * ArrayList.remove(Object) drops only the first element equal to the argument and leaves the
     * list unchanged when none matches.
     */
    public static void unregister(Hologram hologram) {
        holograms.remove(hologram);
    }

    /**
     * Linear scan with a case-sensitive equals on each hologram's name; the first match wins and
     * null means no hologram has that name.
     */
    public static Hologram findHologram(String name) {
        for (Hologram hologram : holograms) {
            if (hologram.getName().equals(name)) {
                return hologram;
            }
        }
        return null;
    }

    /**
     * The part whose seat stand this is, or null for a stand that is no part.
     */
    public static HologramPart findPart(ArmorStand stand) {
        // Compares with == rather than equals, so a stand matches only when it is the very object
        // a part holds.
        for (Hologram hologram : holograms) {
            for (HologramPart part : hologram.getLines()) {
                if (part.getStand() == stand) {
                    return part;
                }
            }
        }
        return null;
    }

    public static void spawnItemHologram(RangedWeaponSpec spec, Player player, String transformKey, Location location, boolean offline) {
        // Bukkit's Location.add changes the passed Location in place and returns it, so the
        // caller's location ends up one block higher and location below is this same object.
        Location hologramLocation = location.add(0, 1, 0);
        ArmorStand armorStand = hologramLocation.getWorld().spawn(hologramLocation, ArmorStand.class);
        armorStand.setInvulnerable(true);
        // The name is the linked prefix followed by transformKey; the next line keeps it from
        // being shown.
        armorStand.setCustomName(linkedText() + transformKey);
        armorStand.setCustomNameVisible(false);
        armorStand.setCollidable(false);
        armorStand.setGravity(true);
        armorStand.setVisible(false);

        // The spec's key goes through linkedTransform (slot 2) before reaching the Hologram;
        // spread, cooldown, mode and a freshly created item come straight from the spec.
        Hologram hologram = new Hologram(armorStand, spec.getSpread(), transformKey, spec.getCooldown(), spec.createItem(), linkedTransform(spec.getKey()), spec.getMode(), offline);
        List<HologramPart> lines = new ArrayList<>();
        // One part per mount offset, in the spec's order; an offset with no world gets the spawn
        // world written into the Location object the spec returned.
        for (Location offset : spec.getMountOffsets()) {
            if (offset.getWorld() == null) {
                offset.setWorld(location.getWorld());
            }
            lines.add(new HologramPart(hologram, offset));
        }
        // The first part becomes the target; an empty offset list makes get(0) throw
        // IndexOutOfBoundsException after the armor stand has already been spawned.
        hologram.setTarget(lines.get(0));
        // The parts are stored as an array and read back from the hologram for showing, so every
        // stored part is shown.
        hologram.setLines(lines.toArray(new HologramPart[0]));
        for (HologramPart part : hologram.getLines()) {
            part.show();
        }

        // Both steps run after all parts are shown, through slots 4 and 5 with bootstrap arguments
        // 1L and 2L respectively.
        linkedStepOne(hologram);
        linkedStepTwo(hologram);
    }

    /**
     * Same sequence as spawnItemHologram except that the name prefix comes from linkedLabel, the
     * key goes through linkedLabelTransform, two speeds are set from the scoped spec, and every
     * offset is given the spawn world even if it already had one.
     */
    public static void spawnScopedHologram(ScopedWeaponSpec spec, Player player, String transformKey, Location location, boolean offline) {
        Location hologramLocation = location.add(0, 1, 0);
        ArmorStand armorStand = hologramLocation.getWorld().spawn(hologramLocation, ArmorStand.class);
        armorStand.setInvulnerable(true);
        armorStand.setCustomName(linkedLabel() + transformKey);
        armorStand.setCustomNameVisible(false);
        armorStand.setCollidable(false);
        armorStand.setGravity(true);
        armorStand.setVisible(false);

        Hologram hologram = new Hologram(armorStand, spec.getSpread(), transformKey, spec.getCooldown(), spec.createItem(), linkedLabelTransform(spec.getKey()), spec.getMode(), offline);
        // Pitch speed takes the zoom factor and angular speed takes the aim time, both set before
        // any part is built or shown.
        hologram.setPitchSpeed(spec.getZoomFactor());
        hologram.setAngularSpeed(spec.getAimTime());
        List<HologramPart> lines = new ArrayList<>();
        for (Location offset : spec.getMountOffsets()) {
            offset.setWorld(location.getWorld());
            lines.add(new HologramPart(hologram, offset));
        }
        hologram.setTarget(lines.get(0));
        hologram.setLines(lines.toArray(new HologramPart[0]));
        for (HologramPart part : hologram.getLines()) {
            part.show();
        }

        // Slots 8 and 9 use the same bootstrap arguments as steps one and two but are linked
        // separately from them.
        linkedStepThree(hologram);
        linkedStepFour(hologram);
    }

    /**
     * Appends to the static lists, so one instance must exist before the lookups return anything;
     * a second instance appends every spec again, because ArrayList keeps duplicates. Within a
     * group the order is that of the add calls, interleaved lines included: groupSeven ends up as
     * DiamondHoeItemD, DiamondHoeItemC, HoeSwingWide, DiamondHoeB.
     */
    public HologramRegistry() {
        groupFive.add(new HoeLevelOne());
        groupSeven.add(new DiamondHoeItemD());
        groupFive.add(new DiamondHoeTwo());
        groupFive.add(new DiamondHoeCharge());

        groupThree.add(new HoeSlotDelta());
        groupThree.add(new HoeLayoutThree());
        groupThree.add(new HoeVariantA());
        groupThree.add(new HoeLevelOneI());
        groupThree.add(new HoeVariantThree());
        groupThree.add(new HoeProfileGamma());
        groupThree.add(new DiamondHoeItemA());
        groupThree.add(new DiamondHoeSpread());
        groupThree.add(new HoeSkillOne());
        groupThree.add(new HoeLayoutTwo());
        groupThree.add(new HoeProfileDelta());
        groupThree.add(new HoeVariantD());
        groupThree.add(new HoeVariantOne());

        groupThree.add(new DiamondHoeFour());
        groupSeven.add(new DiamondHoeItemC());
        groupThree.add(new HoeSwingNarrow());
        groupThree.add(new SingleOffsetHoe());
        groupThree.add(new HoeLayoutFour());
        groupThree.add(new DoubleHoeOffset());
        groupThree.add(new ProbeHoeThird());
        groupThree.add(new HoeLevelEleven());
        groupThree.add(new DiamondHoeVariantII());

        groupSeven.add(new HoeSwingWide());
        // Added to groupSix before the groupSix block below, so it comes first in that list.
        groupSix.add(new HoeLayoutOne());
        groupThree.add(new HoeSkillTwo());
        groupThree.add(new HoeSlotAlpha());
        groupThree.add(new HoeVariantB());
        groupThree.add(new SweepHoeLeft());
        groupThree.add(new HoeProfileAlpha());
        groupThree.add(new HoeGripRight());
        groupThree.add(new DiamondHoeBurst());
        groupThree.add(new HoeGripLeft());
        groupThree.add(new DiamondHoeOne());
        groupThree.add(new HoeSlotBeta());
        groupThree.add(new DiamondHoeVariantI());
        groupThree.add(new HoeProfileBeta());

        groupFour.add(new HoeSlotGamma());
        groupFour.add(new DiamondHoeItemB());
        groupFour.add(new DiamondHoeThree());
        groupFour.add(new HoeSkillThree());
        groupFour.add(new HoeSwingShort());
        groupFour.add(new HoeVariantFour());
        groupFour.add(new DiamondHoeSlash());
        groupFour.add(new HoeGripSingle());
        groupFour.add(new HoeSkillFour());
        groupFour.add(new SingleHoeOffset());
        groupFour.add(new DiamondHoeVariantSingle());
        groupFour.add(new HoeLevelOneL());

        groupSix.add(new HoeSwingGrid());
        groupSix.add(new QuadHoeRing());
        groupSix.add(new QuadHoeNarrow());
        groupSix.add(new ProbeHoeFourth());
        groupSix.add(new HoeGripQuad());
        groupSix.add(new HoeVariantC());
        groupSix.add(new DiamondHoeVariantQuad());
        groupSix.add(new QuadOffsetHoeB());
        groupSix.add(new QuadOffsetHoeC());
        groupSix.add(new QuadHoeWide());
        groupSix.add(new QuadOffsetHoeD());

        groupTwo.add(new DiamondHoeVariantB());
        groupTwo.add(new DiamondHoeSkinC());
        groupTwo.add(new DiamondHoeDelta());
        groupTwo.add(new DiamondHoeAlpha());
        groupTwo.add(new DiamondHoeVariantA());
        groupTwo.add(new DiamondHoeGamma());
        groupTwo.add(new DiamondHoeVariantD());
        groupTwo.add(new BasicHoe());
        groupTwo.add(new DiamondHoeSkinD());
        groupTwo.add(new ReinforcedHoe());
        groupTwo.add(new DiamondHoeBeta());
        groupTwo.add(new DiamondHoeSkinB());
        groupTwo.add(new DiamondHoeVariantC());

        groupOne.add(new DiamondHoeD());
        groupOne.add(new HoeVariantGamma());
        groupOne.add(new DiamondHoeC());
        groupOne.add(new HoeVariantAlpha());
        groupOne.add(new HoeVariantBeta());
        groupSeven.add(new DiamondHoeB());
        groupOne.add(new DiamondHoeSwing());
        groupOne.add(new DiamondHoeA());

        specialItems.add(new PrimaryHoeB());
        specialItems.add(new DiamondHoeVariant1126());
        specialItems.add(new AdvancedHoeB());
        // Fully qualified because the imports from app.tool.hoe already use the simple names
        // DiamondHoeOne to DiamondHoeFour.
        specialItems.add(new app.hoe.primary.DiamondHoeThree());
        specialItems.add(new app.hoe.primary.DiamondHoeTwo());
        specialItems.add(new DiamondHoeVariant1124());
        specialItems.add(new app.hoe.primary.DiamondHoeFour());
        specialItems.add(new app.hoe.primary.DiamondHoeOne());

        specialItems.add(new PrimaryHoeA());
        specialItems.add(new DiamondHoeVariant1181());
        specialItems.add(new DiamondHoeVariant1182());
        specialItems.add(new AdvancedHoeA());

        groupEight.add(new SecondaryHoeA());
        groupEight.add(new DiamondHoeDurability1044());
        groupEight.add(new ProbeHoeFirst());
        groupEight.add(new DiamondHoeSkinOne());
        groupEight.add(new SecondaryHoeB());
        groupEight.add(new DiamondHoeSkinTwo());
        groupEight.add(new DiamondHoeSkinFour());
        // Fully qualified because DiamondHoeA to DiamondHoeD are imported from app.combat.hoe.
        groupEight.add(new app.item.hoe.DiamondHoeB());
        groupEight.add(new app.item.hoe.DiamondHoeD());
        groupEight.add(new DiamondHoeSkinThree());
        groupEight.add(new ProbeHoeSecond());
        groupEight.add(new DiamondHoeDurability1148());
        groupEight.add(new app.item.hoe.DiamondHoeC());
        groupEight.add(new app.item.hoe.DiamondHoeA());
        groupEight.add(new DiamondHoeDurability1149());
        groupEight.add(new DiamondHoeDurability1046());

        groupNine.add(new DiamondHoeSeatC());
        groupNine.add(new DiamondHoeSeatB());
        groupNine.add(new DurableHoeSpec());
        groupNine.add(new ReinforcedHoeSpec());
        groupNine.add(new DiamondHoeSkinA());
        groupNine.add(new DiamondHoeSeatD());
        groupNine.add(new DiamondHoeSeatA());
        groupNine.add(new SturdyHoeSpec());
        groupNine.add(new HeavyHoeSpec());

        groupTen.add(new HoeSwingBeta());
        groupTen.add(new DiamondHoe1159());
        groupTen.add(new DiamondHoe1158());
        groupTen.add(new HoeSwingAlpha());
        groupTen.add(new DiamondHoe1160());
        groupTen.add(new DiamondHoeSpec());
        groupTen.add(new DiamondHoe1161());
        groupTen.add(new HoeSwingGamma());

        groupEleven.add(new PointHoeFlare());
        groupEleven.add(new PointHoeSpark());
        groupEleven.add(new DiamondHoeGear());

        // groupSix comes before groupFour, specialItems sits between groupFive and groupEight, and
        // groupSeven comes after groupEight; so if groupSix and groupFour held specs with the same
        // key, findItemByName would return the groupSix one.
        allItems.addAll(groupOne);
        allItems.addAll(groupTwo);
        allItems.addAll(groupThree);
        allItems.addAll(groupSix);
        allItems.addAll(groupFour);
        allItems.addAll(groupFive);
        allItems.addAll(specialItems);
        allItems.addAll(groupEight);
        allItems.addAll(groupSeven);
        allItems.addAll(groupNine);
        allItems.addAll(groupTen);
        allItems.addAll(groupEleven);
        // One-time copy; registry does not follow later changes to allItems.
        registry.addAll(allItems);
    }

    /**
     * Returns the live list; changes a caller makes are seen by every other user.
     */
    public static List<WeaponSpec> getRegistry() {
        return registry;
    }

    public static List<ScopedWeaponSpec> getSpecialItems() {
        return specialItems;
    }

    /**
     * Builds a fresh item from every spec on each call and compares its durability; the first
     * match in allItems order wins, a scoped spec can be returned, and null means none matched.
     */
    public static RangedWeaponSpec findItemByDurability(short durability) {
        for (RangedWeaponSpec spec : allItems) {
            if (spec.createItem().getDurability() == durability) return spec;
        }
        return null;
    }

    /**
     * Case-insensitive by upper-casing both sides with the default locale; a null name throws
     * NullPointerException once the list is non-empty, and null is returned when no key matches.
     */
    public static RangedWeaponSpec findItemByName(String name) {
        for (RangedWeaponSpec spec : allItems) {
            if (spec.getKey().toUpperCase().equals(name.toUpperCase())) return spec;
        }
        return null;
    }

    /**
     * Same matching as findItemByName but confined to groupOne.
     */
    public static RangedWeaponSpec findGroupOneByName(String name) {
        for (RangedWeaponSpec spec : groupOne) {
            if (spec.getKey().toUpperCase().equals(name.toUpperCase())) return spec;
        }
        return null;
    }

    /**
     * Same matching as findItemByName but confined to groupTwo.
     */
    public static RangedWeaponSpec findGroupTwoByName(String name) {
        for (RangedWeaponSpec spec : groupTwo) {
            if (spec.getKey().toUpperCase().equals(name.toUpperCase())) return spec;
        }
        return null;
    }

    /**
     * Lower-cases the input, passes its first char through upperFirst, then passes the char after
     * the first underscore through upperAfterUnderscore, and finally applies one replace. Tracing
     * "DIAMOND_HOE_X": it becomes "diamond_hoe_x", index 0 is converted, the underscore at index 7
     * converts index 8, and the method returns; the underscore at index 11 leaves index 12
     * untouched.
     */
    public static String formatName(String input) {
        char[] chars = input.toLowerCase().toCharArray();
        // An empty input has no index 0, so this throws ArrayIndexOutOfBoundsException.
        chars[0] = upperFirst(chars[0]);
        // Stopping one short of the end keeps i + 1 in range; an underscore in the last position
        // therefore changes nothing.
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == '_') {
                chars[i + 1] = upperAfterUnderscore(chars[i + 1]);
                // Returning here means only the first underscore is handled.
                return charsToText(chars).replace(replaceTarget(), replaceValue());
            }
        }
        // Reached when there is no underscore, or only one in the last position; String.replace
        // changes every occurrence of the target text.
        return charsToText(chars).replace(replaceTarget(), replaceValue());
    }

    /**
     * Scans only specialItems and takes the first match; null if none. findItemByDurability could
     * return a different spec for the same value when an earlier group matches first.
     */
    public static ScopedWeaponSpec findSpecialByDurability(short durability) {
        for (ScopedWeaponSpec spec : specialItems) {
            if (spec.createItem().getDurability() == durability) return spec;
        }
        return null;
    }

    /**
     * Getters from here on return the live static lists, not copies.
     */
    public static List<RangedWeaponSpec> getAllItems() {
        return allItems;
    }

    public static List<RangedWeaponSpec> getGroupOne() {
        return groupOne;
    }

    public static List<RangedWeaponSpec> getGroupTwo() {
        return groupTwo;
    }

    public static List<RangedWeaponSpec> getGroupThree() {
        return groupThree;
    }

    public static List<RangedWeaponSpec> getGroupFour() {
        return groupFour;
    }

    public static List<RangedWeaponSpec> getGroupTen() {
        return groupTen;
    }

    public static List<RangedWeaponSpec> getGroupFive() {
        return groupFive;
    }

    public static List<RangedWeaponSpec> getGroupEleven() {
        return groupEleven;
    }

    public static List<RangedWeaponSpec> getGroupNine() {
        return groupNine;
    }

    public static List<RangedWeaponSpec> getGroupSix() {
        return groupSix;
    }

    public static List<RangedWeaponSpec> getGroupSeven() {
        return groupSeven;
    }

    public static List<RangedWeaponSpec> getGroupEight() {
        return groupEight;
    }

    /**
     * Slot 0: on first use, links a call site from the Dispatcher bootstrap with name "get", type
     * ()String and the long 50L, then reuses that site.
     */
    private static String linkedText() {
        IndyLinkCell cell = IndyLinkCell.cells.get(0);
        if (cell == null) {
            try {
                // A LinkageError from linking, including one rethrown from the slot 1 cell, is
                // caught and stored so every later call throws the same error.
                cell = IndyLinkCell.keep(0, IndyLinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", textType(), 50L), null);
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact demands the exact type ()String, so the cast must stay; site() already
            // checked that the target has this type.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            // pass rethrows whatever the target threw, checked exceptions included, without
            // wrapping it.
            throw IndyLinkCell.pass(t);
        }
    }

    /**
     * Slot 1 holds the Dispatcher bootstrap handle shared by linkedText, linkedLabel,
     * replaceTarget and replaceValue. A failed lookup is stored as a LinkageError that get()
     * throws, and each of those callers then caches that error in its own slot too.
     */
    private static MethodHandle dispatcherHandle() {
        IndyLinkCell cell = IndyLinkCell.cells.get(1);
        if (cell == null) {
            try {
                // ReflectiveOperationException is not a LinkageError, so failure() converts it
                // first to keep the cached form uniform.
                cell = IndyLinkCell.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", dispatcherType()), null);
            } catch (ReflectiveOperationException e) {
                cell = IndyLinkCell.keep(1, null, IndyLinkCell.failure(e));
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches a bootstrap taking Lookup, name, MethodType and one long and returning a CallSite;
     * site() hands it those arguments in this order.
     */
    private static MethodType dispatcherType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, long.class);
    }

    private static MethodType textType() {
        return MethodType.methodType(String.class);
    }

    /**
     * Slot 2: links a CallDispatcher site named "call" of type (String)String with extra arguments
     * 0L and 1, then applies it to the key.
     */
    private static String linkedTransform(String transformKey) {
        IndyLinkCell cell = IndyLinkCell.cells.get(2);
        if (cell == null) {
            try {
                cell = IndyLinkCell.keep(2, IndyLinkCell.site(callDispatcherHandle(), MethodHandles.lookup(), "call", stringTransformType(), 0L, 1), null);
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(transformKey);
        } catch (Throwable t) {
            throw IndyLinkCell.pass(t);
        }
    }

    /**
     * Slot 3 holds the CallDispatcher bootstrap handle shared by every "call" site in this class;
     * failures are cached exactly as in dispatcherHandle.
     */
    private static MethodHandle callDispatcherHandle() {
        IndyLinkCell cell = IndyLinkCell.cells.get(3);
        if (cell == null) {
            try {
                cell = IndyLinkCell.keep(3, MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callDispatcherType()), null);
            } catch (ReflectiveOperationException e) {
                cell = IndyLinkCell.keep(3, null, IndyLinkCell.failure(e));
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(3, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Same as dispatcherType with one more int parameter, carried by the trailing 1 in every call
     * site linked through this bootstrap.
     */
    private static MethodType callDispatcherType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class);
    }

    private static MethodType stringTransformType() {
        return MethodType.methodType(String.class, String.class);
    }

    /**
     * Slot 4: a (Hologram)void site with arguments 1L and 1; invoked as a plain statement because
     * the type returns void.
     */
    private static void linkedStepOne(Hologram hologram) {
        IndyLinkCell cell = IndyLinkCell.cells.get(4);
        if (cell == null) {
            try {
                cell = IndyLinkCell.keep(4, IndyLinkCell.site(callDispatcherHandle(), MethodHandles.lookup(), "call", hologramStepType(), 1L, 1), null);
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(4, null, e);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(hologram);
        } catch (Throwable t) {
            throw IndyLinkCell.pass(t);
        }
    }

    /**
     * With no return value, invokeExact is written without a cast; adding one would change the
     * expected type and fail the call.
     */
    private static MethodType hologramStepType() {
        return MethodType.methodType(void.class, Hologram.class);
    }

    /**
     * Slot 5: same shape as step one but with 2L.
     */
    private static void linkedStepTwo(Hologram hologram) {
        IndyLinkCell cell = IndyLinkCell.cells.get(5);
        if (cell == null) {
            try {
                cell = IndyLinkCell.keep(5, IndyLinkCell.site(callDispatcherHandle(), MethodHandles.lookup(), "call", hologramStepType(), 2L, 1), null);
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(5, null, e);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(hologram);
        } catch (Throwable t) {
            throw IndyLinkCell.pass(t);
        }
    }

    /**
     * Uses the same bootstrap arguments as linkedText, including 50L, but slot 6, so it is linked
     * and cached on its own.
     */
    private static String linkedLabel() {
        IndyLinkCell cell = IndyLinkCell.cells.get(6);
        if (cell == null) {
            try {
                cell = IndyLinkCell.keep(6, IndyLinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", textType(), 50L), null);
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw IndyLinkCell.pass(t);
        }
    }

    /**
     * Slot 7, with the same arguments and type as linkedTransform but linked separately.
     */
    private static String linkedLabelTransform(String name) {
        IndyLinkCell cell = IndyLinkCell.cells.get(7);
        if (cell == null) {
            try {
                cell = IndyLinkCell.keep(7, IndyLinkCell.site(callDispatcherHandle(), MethodHandles.lookup(), "call", stringTransformType(), 0L, 1), null);
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(name);
        } catch (Throwable t) {
            throw IndyLinkCell.pass(t);
        }
    }

    /**
     * Slot 8, with the same arguments as linkedStepOne.
     */
    private static void linkedStepThree(Hologram hologram) {
        IndyLinkCell cell = IndyLinkCell.cells.get(8);
        if (cell == null) {
            try {
                cell = IndyLinkCell.keep(8, IndyLinkCell.site(callDispatcherHandle(), MethodHandles.lookup(), "call", hologramStepType(), 1L, 1), null);
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(8, null, e);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(hologram);
        } catch (Throwable t) {
            throw IndyLinkCell.pass(t);
        }
    }

    /**
     * Slot 9, with the same arguments as linkedStepTwo.
     */
    private static void linkedStepFour(Hologram hologram) {
        IndyLinkCell cell = IndyLinkCell.cells.get(9);
        if (cell == null) {
            try {
                cell = IndyLinkCell.keep(9, IndyLinkCell.site(callDispatcherHandle(), MethodHandles.lookup(), "call", hologramStepType(), 2L, 1), null);
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(9, null, e);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(hologram);
        } catch (Throwable t) {
            throw IndyLinkCell.pass(t);
        }
    }

    /**
     * Slot 10: a (char)char site with 0L and 1; the (char) cast is required so invokeExact sees
     * the type (char)char.
     */
    private static char upperFirst(char value) {
        IndyLinkCell cell = IndyLinkCell.cells.get(10);
        if (cell == null) {
            try {
                cell = IndyLinkCell.keep(10, IndyLinkCell.site(callDispatcherHandle(), MethodHandles.lookup(), "call", charType(), 0L, 1), null);
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(10, null, e);
            }
        }
        try {
            return (char) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw IndyLinkCell.pass(t);
        }
    }

    /**
     * A primitive char type; a boxed Character here would not match the site's target in site()'s
     * check.
     */
    private static MethodType charType() {
        return MethodType.methodType(char.class, char.class);
    }

    /**
     * Slot 11, with the same bootstrap arguments and type as upperFirst but its own call site.
     */
    private static char upperAfterUnderscore(char value) {
        IndyLinkCell cell = IndyLinkCell.cells.get(11);
        if (cell == null) {
            try {
                cell = IndyLinkCell.keep(11, IndyLinkCell.site(callDispatcherHandle(), MethodHandles.lookup(), "call", charType(), 0L, 1), null);
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(11, null, e);
            }
        }
        try {
            return (char) ((CallSite) cell.get()).getTarget().invokeExact(value);
        } catch (Throwable t) {
            throw IndyLinkCell.pass(t);
        }
    }

    /**
     * Slot 12: Dispatcher "get" site of type ()String with 79L; its result is the text that
     * formatName searches for.
     */
    private static String replaceTarget() {
        IndyLinkCell cell = IndyLinkCell.cells.get(12);
        if (cell == null) {
            try {
                cell = IndyLinkCell.keep(12, IndyLinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", textType(), 79L), null);
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw IndyLinkCell.pass(t);
        }
    }

    /**
     * Slot 13: the same shape with 28L; its result replaces every occurrence of replaceTarget's
     * text in formatName.
     */
    private static String replaceValue() {
        IndyLinkCell cell = IndyLinkCell.cells.get(13);
        if (cell == null) {
            try {
                cell = IndyLinkCell.keep(13, IndyLinkCell.site(dispatcherHandle(), MethodHandles.lookup(), "get", textType(), 28L), null);
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact();
        } catch (Throwable t) {
            throw IndyLinkCell.pass(t);
        }
    }

    /**
     * Slot 14: a (char[])String site with 1L and 1, which turns formatName's char array into its
     * result.
     */
    private static String charsToText(char[] chars) {
        IndyLinkCell cell = IndyLinkCell.cells.get(14);
        if (cell == null) {
            try {
                cell = IndyLinkCell.keep(14, IndyLinkCell.site(callDispatcherHandle(), MethodHandles.lookup(), "call", charArrayType(), 1L, 1), null);
            } catch (LinkageError e) {
                cell = IndyLinkCell.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(chars);
        } catch (Throwable t) {
            throw IndyLinkCell.pass(t);
        }
    }

    private static MethodType charArrayType() {
        return MethodType.methodType(String.class, char[].class);
    }

    // Caches one linked call site or bootstrap handle per slot; a failed link is cached as its error.
    private static final class IndyLinkCell {
        /**
         * Fifteen slots, indices 0 to 14, each used by exactly one method above; a new linked
         * method needs an unused index and a larger array.
         */
        static final AtomicReferenceArray<IndyLinkCell> cells = new AtomicReferenceArray<>(15);

        /**
         * Holds a CallSite or a MethodHandle when linking worked; error is non-null when it
         * failed.
         */
        final Object value;
        final LinkageError error;

        IndyLinkCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a cell only into an empty slot, so the first writer wins; the
         * return is whatever the slot holds, which may be another thread's cell, and the losing
         * thread's site is dropped.
         */
        static IndyLinkCell keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new IndyLinkCell(value, error));
            return cells.get(id);
        }

        /**
         * Throws the same cached error instance on every call rather than retrying the link.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args is lookup, name, MethodType, then extra values, so args[2] is the requested type;
         * the check makes sure a later invokeExact with that type cannot fail on a type mismatch.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, then
         * passes the result through an identity handle for the class in args[2]; invoke applies
         * asType conversion, a cast or unboxing, and a failure there is wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to its matching LinkageError: a LinkageError cause is returned
         * as is, otherwise the type is chosen by exception class with IncompatibleClassChangeError
         * as the default. A NoSuchMethodException with no cause becomes a NoSuchMethodError with
         * the same message, caused by the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * The cast to T is unchecked and erased, so the original throwable leaves unchanged even
         * when checked; the RuntimeException return type lets callers write throw pass(t), but the
         * method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}

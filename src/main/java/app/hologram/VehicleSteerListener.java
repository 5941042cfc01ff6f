/*
 * Turns client steering packets from a player riding a marked armor stand into motion for the
 * matching Hologram. Each packet is one step: the forward and back keys change the hologram's
 * stored speed, jump and gravity change its vertical bob speed when it is FLYING, and the side
 * keys turn it by a fixed yaw. The result becomes the base stand's velocity, and then the hologram
 * is refreshed. Speed and bob speed live on the Hologram between packets, so acceleration builds
 * up over successive packets. The private static helpers each reach their target through a call
 * site that is linked on first use and cached in its own CallSiteCache cell.
 */
package app.hologram;

import app.ArmorStandState;
import app.BossBarPlugin;
import app.hologram.dispatch.CallDispatcher;
import app.strings.Dispatcher;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.events.ListenerPriority;
import com.comphenix.protocol.events.PacketAdapter;
import com.comphenix.protocol.events.PacketEvent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.server.v1_12_R1.PacketPlayInSteerVehicle;

import org.bukkit.Location;
import org.bukkit.craftbukkit.v1_12_R1.entity.CraftArmorStand;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class VehicleSteerListener extends PacketAdapter {

	public float steerStrength=0;
	public int idleTicks=0;
	public boolean wasSteering=false;
	public double lastVelocity=0;

	/**
	 * Registers at HIGHEST priority for client STEER_VEHICLE packets only, so onPacketReceiving
	 * sees no other packet type.
	 */
	public VehicleSteerListener(Plugin plugin) {
		super(plugin, ListenerPriority.HIGHEST, PacketType.Play.Client.STEER_VEHICLE);
	}

	@Override
	public void onPacketReceiving(PacketEvent ev) {
		// The raw server packet is read directly for its steering axes and key flags, since the
		// event wrapper only exposes it through getHandle.
		PacketPlayInSteerVehicle PacketPlayInSteerVehicle = (PacketPlayInSteerVehicle) ev.getPacket().getHandle();
		// Yaw step in degrees applied per packet while a side key is held, so holding a turn key
		// rotates the stand 7 degrees per received packet.
		int rotation = 7;
		final Player player = ev.getPlayer();
		// Players on foot still send nothing useful here, and every later step needs the vehicle,
		// so the method stops early.
		if (player.getVehicle() == null)
			return;

		// Only vehicles whose custom name contains the string from getHologramTag are steered;
		// unnamed vehicles are skipped before contains is called.
		if (player.getVehicle().getCustomName() != null && player.getVehicle().getCustomName().contains(getHologramTag())) {

			// The code reads b() as the forward axis and a() as the sideways axis; only the sign
			// of each is kept, so analog magnitude is discarded.
			float forMot = PacketPlayInSteerVehicle.b();

			float sideMot = PacketPlayInSteerVehicle.a();

			int forward = 0;
			int backward = 0;
			int left = 0;
			int right = 0;

			// If the forward motion is positive
			if (forMot > 0.0F) {
				// Set the forward value to 1
				forward = 1;
			} else if (forMot < 0.0F) {
				// The backward value is set to 1
				backward = 1;
			}

			// If the sideways motion is positive
			if (sideMot > 0.0F) {
				// The left value is set to 1
				left = 1;
			} else if (sideMot < 0.0F) {
				// The right value is set to 1
				right = 1;
			}

			// c() is treated as the jump key (space) and d() as the sneak key (shift); shift only
			// affects the idle checks further down.
			boolean space=PacketPlayInSteerVehicle.c();
			boolean shift=PacketPlayInSteerVehicle.d();
			Hologram target=null;
			// Scans every hologram for the one whose part owns the ridden stand; when several
			// match, the last match in list order wins because target is overwritten.
			for(Hologram current:getHolograms()){

				// If the vehicle maps to a part with no hologram, the whole packet is ignored, not
				// just this iteration; with an empty list this check never runs.
				if(getPart((ArmorStand) player.getVehicle()).getHologram()==null)
					return;
				if(getPartOfVehicle((ArmorStand) player.getVehicle()).getHologram()==current){

					target=current;


				}
			}
			// No hologram owns this stand, so there is nothing to move.
			if(target==null)
				return;

			// Motion is applied only when the value derived from the hologram's name exceeds 0.5;
			// otherwise the else at the end of this block returns without touching the stand.
			if(parseDouble(normalizeName(target.getName()))>0.5){
					if (forward != 0) {
						// Runs only when the item's durability is outside the four closed ranges
						// listed; inside them, forward input changes speed but skips the progress
						// update.
						if (!((target.getItem().getDurability() >= 1008 && target.getItem().getDurability() <= 1009) || (target.getItem().getDurability() >= 1029 && target.getItem().getDurability() <= 1035) || (target.getItem().getDurability() >= 1043 && target.getItem().getDurability() <= 1049) || (target.getItem().getDurability() >= 1143 && target.getItem().getDurability() <= 1157))) {
							// The config path string picks a number from the main plugin's config;
							// add is the name-derived value minus that number. For example, 80 and
							// 30 give 50, which is passed on as 0.5.
							double realspeed = parseConfigDouble(getMainPlugin().getConfig().getString(getDamageConfigPath()));
							double add = parseNamedDouble(normalizeKey(target.getName()))-realspeed;
							getPluginForProgress().setProgress(add/100);
							// Records the same difference under the hologram's name, so it matches
							// the value just shown.
							storeDelta(target.getName(), add);

						}

						// Each forward packet adds radius to the speed, up to
						// durationSeconds. While it is still negative, an extra 0.02 makes
						// reversing stop faster.
						if (target.getSpeed() < target.getDurationSeconds())
							if(target.getSpeed()<0)
								target.setSpeed(target.getSpeed()+(target.getRadius()+0.02));
							else
								target.setSpeed(target.getSpeed() + target.getRadius());
						else
							target.setSpeed( target.getDurationSeconds());
					} else if (backward != 0) {
						// Reverse speed is capped at a quarter of the forward limit. With
						// durationSeconds 2 and radius 0.1, speed steps 0, -0.1, ... and is then
						// pinned at -0.5. The extra 0.02 while speed is still positive brakes
						// faster before reversing.
						if (target.getSpeed() > -target.getDurationSeconds() / 4)
							if(target.getSpeed()>0)
								target.setSpeed(target.getSpeed() - (target.getRadius()+0.02));
							else
								target.setSpeed(target.getSpeed() - target.getRadius());
						else
							target.setSpeed(-target.getDurationSeconds() / 4);
					}

				else {

						// With neither forward nor back held, the decay rate comes from the config
						// at the decay path and is read on every idle packet.
						double decelerateRate=getDecayPlugin().getConfig().getDouble( getDecayConfigPath());
						// Reverse motion stops at once, while forward motion coasts down by the
						// decay rate. Speed 0.05 with rate 0.1 becomes -0.05, and the next idle
						// packet snaps it to 0.
						if (target.getSpeed() < 0)
								target.setSpeed(0);
							else if(target.getSpeed()>0)
								target.setSpeed(target.getSpeed()-decelerateRate);
							else
							target.setSpeed(0);

				}
				// Vertical control applies only to FLYING holograms; other types get their
				// vertical motion from the velocity formula below.
				if(target.getType()== ArmorStandState.FLYING){
					// Holding space raises bob speed by pitchSpeed up to angularSpeed, with an
					// extra 0.1 while it is still negative so a descent turns into a climb
					// quickly.
					if(space){if(target.getBobSpeed()<target.getAngularSpeed())
						if(target.getBobSpeed()<0)
							target.setBobSpeed(target.getBobSpeed()+(target.getPitchSpeed()+0.1));
						else
							target.setBobSpeed(target.getBobSpeed()+target.getPitchSpeed());
					else
						target.setBobSpeed(target.getAngularSpeed());}
					// When airborne without space, bob speed is clamped to -angularSpeed if one
					// more 0.05 step would pass it. The 0.005 sink step after it runs whether or
					// not the clamp fired, and only while bob speed is above -0.45.
					if(!space&&!target.getBaseStand().isOnGround()){if(target.getBobSpeed()-0.05<-target.getAngularSpeed())
						target.setBobSpeed(-target.getAngularSpeed());
						if(target.getBobSpeed()>-0.45)
							target.setBobSpeed(target.getBobSpeed()-0.005);}



						// Touching the ground cancels any vertical bob, so a landed flyer does not
						// keep its fall speed into the next packet.
						if(target.getBaseStand().isOnGround())
							target.setBobSpeed(0);

				}
				// Sideways push; it stays zero unless a turn key is held while speed is positive.
				Vector standvec=new Vector();
				// Turning reverses when speed is negative, so steering while reversing turns the
				// other way. At zero speed the stand still turns on the spot but gets no side
				// push. A NaN speed matches no branch and leaves yaw unchanged.
				if (left != 0) {
					Location standLoc = target.getBaseStand().getLocation().clone();
					if(target.getSpeed()>0) {
						standLoc.setYaw(standLoc.getYaw() - rotation);
						// The side push scales with speed/20, so speed 2 gives a push of length
						// 0.1 with direction -1 for the left side.
						standvec= leftSideVector(target.getBaseStand(),-1, (float)target.getSpeed()/20.0f);
					}
						else if(target.getSpeed()<0)
						standLoc.setYaw(standLoc.getYaw() + rotation);
					else if(target.getSpeed()==0)
						standLoc.setYaw(standLoc.getYaw() - rotation);
					// The stand is repositioned with the rotated yaw; placeStandLeft and
					// placeStandRight take the same arguments.
					placeStandLeft(target.getBaseStand(), standLoc);
				}

				// Mirror of the left branch: the yaw sign and the side-vector direction are both
				// flipped.
				if (right != 0) {
					Location standLoc = target.getBaseStand().getLocation().clone();
					if(target.getSpeed()>0) {
						standLoc.setYaw(standLoc.getYaw() + rotation);
						standvec= rightSideVector(target.getBaseStand(),1, (float)target.getSpeed()/20.0f);
					}
					else if(target.getSpeed()<0)
						standLoc.setYaw(standLoc.getYaw() - rotation);
					else if(target.getSpeed()==0)
						standLoc.setYaw(standLoc.getYaw() + rotation);
					placeStandRight(target.getBaseStand(), standLoc);
				}
				// A flyer resting on the ground loses all stored speed, so the next forward press
				// starts accelerating from 0.
				if(target.getType()== ArmorStandState.FLYING&&target.getBaseStand().isOnGround()) {
					target.setSpeed(0);
					standvec= new Vector(0,0,0);
				}
				// Gravity is switched on for every packet, so ground vehicles fall and isOnGround
				// stays meaningful for flyers.
				target.getBaseStand().setGravity(true);




				// Half the facing direction gives X and Z, and the whole vector is scaled by
				// speed, so Y becomes -speed². Facing (1,0,0) at speed 2 gives (1, -4, 0): faster
				// ground vehicles are pressed down harder.
				Vector vec=new Vector(target.getBaseStand().getLocation().getDirection().multiply(0.5).getX(),-1.0*target.getSpeed(),target.getBaseStand().getLocation().getDirection().multiply(0.5).getZ()).multiply(target.getSpeed());



				if(target.getType()== ArmorStandState.FLYING){
					// For flyers X and Z are scaled the same way, but Y is then overwritten with
					// the raw bob speed. Facing (1,0,0) at speed 2 with bob 0.3 gives (1, 0.3, 0).
					vec=new Vector(target.getBaseStand().getLocation().getDirection().multiply(0.5).getX(),target.getBobSpeed(),target.getBaseStand().getLocation().getDirection().multiply(0.5).getZ()).multiply(target.getSpeed());
					vec.setY(target.getBobSpeed());
				}


				// Sets the combined forward and side motion; the branch below sets the velocity
				// again in every case.
				target.getBaseStand().setVelocity(vec.clone().add(standvec));

				// With no input at all and no forward speed, flyers hover in place and ground
				// stands are pushed down at -2 so they settle onto the ground.
				if(!space&&forward==0&&backward==0&&left==0&&right==0&&!shift&&!(target.getSpeed()>0)){
					if(target.getType()== ArmorStandState.FLYING){
						target.getBaseStand().setVelocity(new Vector(0,0,0));
					}else
					target.getBaseStand().setVelocity(new Vector(0,-2,0));
				}else
					if(forward==0&&backward==0&&!space&&!shift&&!(target.getSpeed()>0))
					{
						if(target.getType()== ArmorStandState.FLYING){
							target.getBaseStand().setVelocity(new Vector(0,0,0));
						}else
						target.getBaseStand().setVelocity(new Vector(0,-2,0));
					}else
					target.getBaseStand().setVelocity(vec.add(standvec));

				// Pushes the updated stand state out after all velocity writes for this packet.
				target.refresh();

			}else
			{



				return;}
		}
	}
	/**
	 * Rotates a copy of the stand's current velocity 90 degrees in the horizontal plane. i == 1
	 * maps (x, z) to (-z, x) and any other value maps it to (z, -x), while Y is carried over
	 * unchanged. The result is normalized and scaled by mul, so (1, 0, 0) with i 1 and mul 0.1
	 * gives (0, 0, 0.1).
	 */
	public static Vector sideVector(ArmorStand stand, final int i,  final float mul){

		final Vector unit =	stand.getVelocity().clone();
		final Vector vec =	unit.clone();				// the vector being returned

		if ( i == 1 )
		{
			vec.setX( -unit.getZ() );
			vec.setZ( unit.getX() );
		}

		else
		{
			vec.setX( unit.getZ() );
			vec.setZ( -unit.getX() );
		}

		vec.normalize();

		vec.multiply( mul );
		return vec;
	}
	/**
	 * Moves the server entity directly by position and angles; the cast means only CraftBukkit
	 * armor stands are accepted, and any other ArmorStand implementation throws
	 * ClassCastException.
	 */
	public static void setStandLocation( final ArmorStand stand, final Location loc )
	{
		((CraftArmorStand)stand).getHandle().setLocation(
				loc.getX(), loc.getY(), loc.getZ(),
				loc.getYaw(), loc.getPitch() );
	}

	private static String getHologramTag() {
		// Read the cell first and link only when it is empty, so the bootstrap runs once per cell
		// in the normal case.
		CallSiteCache linked = CallSiteCache.cells.get(0);
		if (linked == null) {
			try {
				// Any LinkageError from linking is stored in the cell instead of the handle, so
				// every later call rethrows the same error without trying to link again.
				linked = CallSiteCache.keep(0,
					CallSiteCache.link(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 56L),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the cast and arguments to match the linked MethodType exactly;
			// changing the (String) cast or the argument types causes a WrongMethodTypeException
			// at run time.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable throwable) {
			// pass rethrows the original throwable unchanged, including checked ones, so callers
			// see the target's own exception rather than a wrapper.
			throw CallSiteCache.pass(throwable);
		}
	}

	/**
	 * Resolves Dispatcher.bootstrap once and caches the handle in cell 1; the string getters use
	 * it as their bootstrap.
	 */
	private static MethodHandle stringBootstrap() {
		CallSiteCache linked = CallSiteCache.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(1,
					MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", bootstrapType()),
					null);
			} catch (ReflectiveOperationException error) {
				// Reflective lookup failures are converted into matching LinkageErrors so the cell
				// can cache them the same way as direct link errors.
				linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * The bootstrap signature: Lookup, name, MethodType, and a long selector, returning a
	 * CallSite.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class };
		return MethodType.methodType(CallSite.class, classes);
	}

	private static MethodType getterType() {
		Class<?>[] classes = {};
		return MethodType.methodType(String.class, classes);
	}

	/**
	 * The unchecked cast is needed because invokeExact must return the raw List named in listType;
	 * the element type is not checked.
	 */
	@SuppressWarnings("unchecked")
	private static List<Hologram> getHolograms() {
		CallSiteCache linked = CallSiteCache.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(2,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", listType(), 0L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(2, null, error);
			}
		}
		try {
			return (List<Hologram>) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	/**
	 * Same pattern as stringBootstrap, but it targets CallDispatcher.bootstrap, whose signature
	 * takes an extra int after the long.
	 */
	private static MethodHandle callBootstrap() {
		CallSiteCache linked = CallSiteCache.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(3,
					MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", indexedBootstrapType()),
					null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteCache.keep(3, null, CallSiteCache.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(3, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType indexedBootstrapType() {
		Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class };
		return MethodType.methodType(CallSite.class, classes);
	}

	private static MethodType listType() {
		Class<?>[] classes = {};
		return MethodType.methodType(List.class, classes);
	}

	/**
	 * getPart and getPartOfVehicle link with identical selector arguments and types but in
	 * separate cells, 4 and 5, so each is linked and cached on its own.
	 */
	private static HologramPart getPart(ArmorStand stand) {
		CallSiteCache linked = CallSiteCache.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(4,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", partType(), 1L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(4, null, error);
			}
		}
		try {
			return (HologramPart) ((CallSite) linked.get()).getTarget().invokeExact(stand);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static MethodType partType() {
		Class<?>[] classes = { ArmorStand.class };
		return MethodType.methodType(HologramPart.class, classes);
	}

	private static HologramPart getPartOfVehicle(ArmorStand stand) {
		CallSiteCache linked = CallSiteCache.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(5,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", partType(), 1L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(5, null, error);
			}
		}
		try {
			return (HologramPart) ((CallSite) linked.get()).getTarget().invokeExact(stand);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	/**
	 * parseDouble, parseConfigDouble and parseNamedDouble share one selector and type but keep
	 * separate cells, 6, 8 and 11.
	 */
	private static double parseDouble(String text) {
		CallSiteCache linked = CallSiteCache.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(6,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", parseDoubleType(), 3L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(6, null, error);
			}
		}
		try {
			return (double) ((CallSite) linked.get()).getTarget().invokeExact(text);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static MethodType parseDoubleType() {
		Class<?>[] classes = { String.class };
		return MethodType.methodType(double.class, classes);
	}

	private static String normalizeName(String text) {
		CallSiteCache linked = CallSiteCache.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(7,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", stringType(), 2L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static MethodType stringType() {
		Class<?>[] classes = { String.class };
		return MethodType.methodType(String.class, classes);
	}

	private static double parseConfigDouble(String text) {
		CallSiteCache linked = CallSiteCache.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(8,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", parseDoubleType(), 3L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(8, null, error);
			}
		}
		try {
			return (double) ((CallSite) linked.get()).getTarget().invokeExact(text);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static String getDamageConfigPath() {
		CallSiteCache linked = CallSiteCache.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(9,
					CallSiteCache.link(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 4294967386L),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static BossBarPlugin getMainPlugin() {
		CallSiteCache linked = CallSiteCache.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(10,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", pluginType(), 4L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(10, null, error);
			}
		}
		try {
			return (BossBarPlugin) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static MethodType pluginType() {
		Class<?>[] classes = {};
		return MethodType.methodType(BossBarPlugin.class, classes);
	}

	private static double parseNamedDouble(String text) {
		CallSiteCache linked = CallSiteCache.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(11,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", parseDoubleType(), 3L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(11, null, error);
			}
		}
		try {
			return (double) ((CallSite) linked.get()).getTarget().invokeExact(text);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static String normalizeKey(String text) {
		CallSiteCache linked = CallSiteCache.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(12,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", stringType(), 2L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(text);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static BossBarPlugin getPluginForProgress() {
		CallSiteCache linked = CallSiteCache.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(13,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", pluginType(), 4L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(13, null, error);
			}
		}
		try {
			return (BossBarPlugin) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	/**
	 * Returns nothing, so the exact invocation is a statement and the call site type must declare
	 * a void return.
	 */
	private static void storeDelta(String name, double value) {
		CallSiteCache linked = CallSiteCache.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(14,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", setValueType(), 5L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(14, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(name, value);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static MethodType setValueType() {
		Class<?>[] classes = { String.class, double.class };
		return MethodType.methodType(void.class, classes);
	}

	private static String getDecayConfigPath() {
		CallSiteCache linked = CallSiteCache.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(15,
					CallSiteCache.link(stringBootstrap(), MethodHandles.lookup(), "get", getterType(), 4294967387L),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static BossBarPlugin getDecayPlugin() {
		CallSiteCache linked = CallSiteCache.cells.get(16);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(16,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", pluginType(), 4L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(16, null, error);
			}
		}
		try {
			return (BossBarPlugin) ((CallSite) linked.get()).getTarget().invokeExact();
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	/**
	 * leftSideVector and rightSideVector share the selector and sideVectorType; the side is chosen
	 * only by the direction argument, -1 or 1.
	 */
	private static Vector leftSideVector(ArmorStand stand, int direction, float mul) {
		CallSiteCache linked = CallSiteCache.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(17,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", sideVectorType(), 6L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(17, null, error);
			}
		}
		try {
			return (Vector) ((CallSite) linked.get()).getTarget().invokeExact(stand, direction, mul);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static MethodType sideVectorType() {
		Class<?>[] classes = { ArmorStand.class, int.class, float.class };
		return MethodType.methodType(Vector.class, classes);
	}

	private static void placeStandLeft(ArmorStand stand, Location loc) {
		CallSiteCache linked = CallSiteCache.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(18,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", placeStandType(), 7L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(18, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(stand, loc);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static MethodType placeStandType() {
		Class<?>[] classes = { ArmorStand.class, Location.class };
		return MethodType.methodType(void.class, classes);
	}

	private static Vector rightSideVector(ArmorStand stand, int direction, float mul) {
		CallSiteCache linked = CallSiteCache.cells.get(19);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(19,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", sideVectorType(), 6L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(19, null, error);
			}
		}
		try {
			return (Vector) ((CallSite) linked.get()).getTarget().invokeExact(stand, direction, mul);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static void placeStandRight(ArmorStand stand, Location loc) {
		CallSiteCache linked = CallSiteCache.cells.get(20);
		if (linked == null) {
			try {
				linked = CallSiteCache.keep(20,
					CallSiteCache.link(callBootstrap(), MethodHandles.lookup(), "call", placeStandType(), 7L, 1),
					null);
			} catch (LinkageError error) {
				linked = CallSiteCache.keep(20, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(stand, loc);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	// Lazily linked call sites, one cell per dynamic call; a linkage failure is cached and rethrown on use.
	private static final class CallSiteCache {
		/**
		 * One slot per helper, indices 0 through 20; a new helper needs a fresh index and a larger
		 * array, or get and compareAndSet throw IndexOutOfBoundsException.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(21);
		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * If two threads link the same cell at once, compareAndSet keeps the first entry and both
		 * return what is stored, so every caller uses the same call site or error.
		 */
		static CallSiteCache keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new CallSiteCache(value, error));
			return cells.get(index);
		}

		/**
		 * A cached failure is thrown on every use, which keeps later calls failing the same way as
		 * the first.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args must hold the lookup, name and MethodType in positions 0 to 2, since args[2] is
		 * compared with the target type. A result that is not a CallSite, or has a different type,
		 * is rejected. Non-Error throwables are wrapped in BootstrapMethodError, a LinkageError,
		 * so callers cache them.
		 */
		static Object link(MethodHandle target, Object... args) {
			try {
				Object result = target.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Prefers an existing LinkageError cause. Otherwise the mapping is IllegalAccessException
		 * to IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
		 * to NoSuchFieldError, and anything else to IncompatibleClassChangeError. The original
		 * exception or its cause becomes the new error's cause.
		 */
		static LinkageError failure(ReflectiveOperationException error) {
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}
			LinkageError result = new IncompatibleClassChangeError(error.getMessage());
			if (error instanceof IllegalAccessException) {
				result = new IllegalAccessError(error.getMessage());
			}
			if (error instanceof NoSuchMethodException) {
				result = new NoSuchMethodError(error.getMessage());
			}
			if (error instanceof NoSuchFieldException) {
				result = new NoSuchFieldError(error.getMessage());
			}
			result.initCause(error.getCause() == null ? error : error.getCause());
			return result;
		}

		/**
		 * The cast to the erased type T lets any throwable, checked or not, be rethrown unwrapped.
		 * The RuntimeException return type exists only so callers can write throw pass(...); it
		 * never returns normally.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}

/*
 * Bukkit plugin main class that, on enable, reads a remote response keyed by the configured server
 * key and, depending on which marker string that response contains, either disables itself or
 * registers its listeners, packet listener, scheduled tasks and command. Once enabled, it repeats
 * a remote status check every 10 minutes, sends a stats request every 30 minutes, refreshes every
 * hologram each tick and, if the data file loaded, saves that file every minute. It also drives
 * one boss bar whose title shows a percentage, and it can rebuild weapon displays at named armor
 * stand stations. Most strings, numbers and server lookups come from small static accessors. Each
 * accessor asks a bootstrap for a CallSite once, caches it or its LinkageError in a numbered slot
 * of Linkage.cells, and invokes the target exactly.
 */
package app;

import app.command.MainCommand;
import app.hoe.RangedWeaponSpec;
import app.hoe.ScopedWeaponSpec;
import app.strings.Dispatcher;
import app.hologram.Hologram;
import app.hologram.VehicleSteerListener;
import app.hologram.dispatch.CallDispatcher;
import app.menu.MenuClickListener;
import app.menu.MenuClickListener2;
import app.menu.MenuClickListener3;
import app.menu.MenuClickListener4;
import app.menu.MenuListener;
import app.menu.MenuListener2;
import app.menu.ShopListener;
import app.menu.ShopListener2;
import app.menu.ShopListener3;
import app.menu.ShopMenuListener;
import app.menu.ShopMenuListener2;
import app.menu.ShopMenuListener3;

import com.comphenix.protocol.ProtocolManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;

import net.md_5.bungee.api.ChatColor;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * The server's plugin loader builds one instance, and the field initializers below run at that
 * point. So dataFileName, sourceFileName, backupFileName and serverKeyPath are linked during
 * construction, and a linkage error there makes construction itself fail.
 */
public class BossBarPlugin extends JavaPlugin implements Catalog{

    /**
     * Holds the contents of dataFile, not the main configuration returned by getConfig(). It is
     * passed to RegionConfig before it is filled, loaded from dataFile later in checkLicense, and
     * written back every 1200 ticks by the save task.
     */
    private FileConfiguration config = new YamlConfiguration();
    /**
     * Resolved against getDataFolder() when the instance is built. ensureFiles creates it empty if
     * it is absent, and this same File object is later loaded and saved.
     */
    private File dataFile = new File(getDataFolder(), dataFileName());
    /**
     * Compared exactly, with !=, against getConfig().getDouble(intervalKey()). Any other stored
     * value triggers the rename of sourceFile and backupFile followed by saveDefaultConfig. That
     * includes 0.0, which getDouble returns for a missing key. Example: a stored 0.32 matches and
     * nothing is renamed, while 0.33 or an absent key does not match.
     */
    private double checkIntervalFactor = 0.32;

    /**
     * Both paths are fixed at construction. After checkLicense renames the files, these fields
     * still point at the old names.
     */
    private File sourceFile = new File(getDataFolder(), sourceFileName());
    private File backupFile = new File(getDataFolder(), backupFileName());

    /**
     * Assigned only in the enable branch of checkLicense, after the listeners are registered and
     * reportStats has returned. Until then getInstance() returns null, and it stays null if
     * reportStats throws.
     */
    private static BossBarPlugin instance;

    /**
     * Filled from protocolManagerProvider during enable. The VehicleSteerListener packet listener
     * is attached to it.
     */
    private ProtocolManager protocolManager;


    /**
     * Read from the main config once, when the instance is built. Later edits, and the default
     * config written during enable, do not change it. A missing key leaves it null, and
     * StringBuilder then appends the text null in every request URL.
     */
    public String serverKey = getConfig().getString(serverKeyPath());

    /**
     * Null until showBar runs, and setProgress and removePlayer dereference it, so showBar must
     * come first. Each showBar call replaces this reference with a new bar, and later calls act
     * only on that newest bar.
     */
    private BossBar bossBar;



    /**
     * Bukkit's BossBar accepts progress from 0.0 to 1.0. The field is assigned before
     * bossBar.setProgress, so an out-of-range value is still stored here even though the bar call
     * rejects it.
     */
    public void setProgress(final double progress){
        BossBarPlugin.this.progress = progress;
        bossBar.setProgress(progress);

        // The title is percentText of the percentage, then titleMiddle, the gold colour code and
        // titleEnd. Example: progress 0.456 gives 45.6, roundValue turns that into a long, and the
        // cast narrows it to int before percentText formats it.
        bossBar.setTitle(new StringBuilder(percentText((int)roundValue(progress * 100.0))).append(titleMiddle()).append(ChatColor.GOLD)
                .append(titleEnd()).toString());
    }

    /**
     * Returns the last value passed to setProgress, or 0.0 before any call; it does not read the
     * bar itself.
     */
    public double getProgress(){
        return progress;
    }

    private double progress;


    /**
     * Throws NullPointerException if showBar has never run, because bossBar is still null.
     */
    public void removePlayer(final Player player){
        bossBar.removePlayer(player);
    }

    /**
     * Builds a new bar with an empty flag array through createBossBar and shows it to one player.
     * Nothing here removes the viewers of the bar that was shown before.
     */
    public void showBar(final Player player1, final BarColor color, final String title, final BarStyle style){
        bossBar = createBossBar(title, color, style, new BarFlag[0]);

        bossBar.addPlayer(player1);
    }

    /**
     * Runs on the main thread every 12000 ticks from the task scheduled in checkLicense.
     * IOExceptions from the connection propagate to that task, which prints them and tries again
     * next period. readLine strips line terminators, so the body becomes one continuous string and
     * a marker is matched anywhere in it.
     */
    public void checkRemoteStatus() throws IOException{
        // The URL is checkUrlBase, serverKey, checkUrlMiddle and the int from checkUrlNumber,
        // concatenated with no separators added.
        URL url = new URL(new StringBuilder(checkUrlBase()).append(serverKey).append(checkUrlMiddle()).append(checkUrlNumber()).toString());
        URLConnection conn = url.openConnection();
        // Uses the same header name and value requests, 24 and 25, as the stats and license calls.
        conn.setRequestProperty(checkHeaderName(), checkHeaderValue());

        conn.connect();

        // The charset name comes from string request 26, which all three remote calls share. It is
        // turned into a Charset through the call bootstrap rather than looked up directly.
        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), checkCharset(checkCharsetName())));
        String inputLine;
        StringBuilder stringBuilder = new StringBuilder();
        while ((inputLine = br.readLine()) != null)
            stringBuilder.append(inputLine);

        String result = stringBuilder.toString();

        // Uses print, not println, so no line break follows. The text is built from the same
        // bootstrap requests as the URL above: 22, 23, and an int type with constant 0.
        System.out.print(new StringBuilder(checkPrintBase()).append(serverKey).append(checkPrintMiddle()).append(checkPrintNumber()).toString());

        getConfig().getString(checkKeyPath());

        // The markers are checked in a fixed order. The blocked marker wins over the alert marker,
        // and both are tested before the accept marker. A response holding the accept marker and
        // neither of the other two leaves the plugin running.
        if(result.contains(blockedMarker())){
            // warningMessage goes 100 times to every player online at this moment; with 5 players
            // that is 500 messages. The colorized announcement is sent after all of them.
            for(Player player : onlinePlayers())
                for(int i = 0; i < 100; i++)
                    player.sendMessage(warningMessage());
            announce(colorize(announcementText()));
            // Disabling this plugin also cancels its scheduled tasks, so no later check runs. The
            // return keeps the alert test from running on the same response.
            pluginManagerForBlock().disablePlugin(this);
            return;
        }
        if(result.contains(alertMarker())){
            System.out.println(alertLine1());
            System.out.println(alertLine2());
            System.out.println(alertLine3());
            System.out.println(alertLine4());
            // Reached only when the response holds the alert marker and not the blocked marker.
            // Four console lines are printed before the plugin disables.
            pluginManagerForAlert().disablePlugin(this);
        }else if(!result.contains(acceptMarker())){
            pluginManagerForReject().disablePlugin(this);
        }
    }

    /**
     * Opens a connection whose URL carries serverKey, the size of the collection from
     * reportPlayers, and a version string from the main config. The response is read to the end
     * and then dropped. An IOException propagates to the caller: onEnable through checkLicense, or
     * the 30-minute task.
     */
    public void reportStats()
            throws IOException{
        // Passes the same string request, 35, as intervalKey. A missing value is appended to the
        // URL as the text null.
        String jarVersion = getConfig().getString(reportVersionKey());
        // URL order: reportUrlBase, reportUrlNumber, reportKeyPrefix, serverKey,
        // reportPlayersPrefix, player count, reportVersionPrefix, version, reportVersionSuffix,
        // reportUrlTail. Example: with 3 entries in reportPlayers, the count segment is the single
        // digit 3.
        URL url = new URL(new StringBuilder(reportUrlBase()).append(reportUrlNumber()).append(reportKeyPrefix())
                .append(serverKey).append(reportPlayersPrefix()).append(reportPlayers().size()).append(reportVersionPrefix()).append(jarVersion)
                .append(reportVersionSuffix()).append(reportUrlTail()).toString());
        URLConnection conn = url.openConnection();
        conn.setRequestProperty(reportHeaderName(), reportHeaderValue());

        conn.connect();

        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), reportCharset(reportCharsetName())));
        String inputLine;
        StringBuilder stringBuilder = new StringBuilder();
        // This reader is closed in finally, so it is released even when readLine throws partway
        // through the body.
        try{
            while ((inputLine = br.readLine()) != null)
                stringBuilder.append(inputLine);
        }finally{
            br.close();
        }

        stringBuilder.toString();
    }

    /**
     * Does nothing itself beyond calling checkLicense. An IOException there is printed, and the
     * plugin then stays enabled with no listeners, tasks or command executor. Other throwables,
     * including checked ones rethrown through Linkage.pass, propagate to the server.
     */
    @Override
    public void onEnable(){
        try{
            checkLicense();
        }catch (IOException e){
            e.printStackTrace();
        }
    }

    /**
     * Returns the dataFile configuration, not getConfig(). It reflects the file only after the
     * load in checkLicense has succeeded.
     */
    public FileConfiguration getConfig2(){
        return config;
    }

    /**
     * Null before checkLicense reaches its assignment, and also when the plugin disabled itself
     * before that point.
     */
    public static BossBarPlugin getInstance(){
        return BossBarPlugin.instance;
    }

    /**
     * Writes the default main config when sourceFile is missing, then creates dataFile as an empty
     * file if it is absent. It runs on the second-marker branch before disabling, and again during
     * enable. An IOException from createNewFile is only printed; the later load of dataFile then
     * fails, and the save task is not scheduled.
     */
    public void ensureFiles(){

        if(!sourceFile.exists()){
            saveDefaultConfig();
        }
        if(!dataFile.exists()){

            try{

                // Returns false, without throwing, if the file appeared in between, and that
                // result is not checked.
                dataFile.createNewFile();

            }catch (IOException e){


                e.printStackTrace();
            }

        }

    }

    /**
     * Called once from onEnable. The URL is built from the same bootstrap requests as
     * checkRemoteStatus: 22, 23 and the int with constant 0. One outcome is chosen by the first
     * marker the response contains, tested in the order first, second, enable. A response with
     * none of the three reaches the shutdown branch.
     */
    public void checkLicense() throws IOException{
        URL url = new URL(new StringBuilder(licenseUrlBase()).append(serverKey).append(licenseUrlMiddle()).append(licenseUrlNumber()).toString());
        URLConnection conn = url.openConnection();
        conn.setRequestProperty(licenseHeaderName(), licenseHeaderValue());

        conn.connect();

        BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), licenseCharset(licenseCharsetName())));
        String inputLine;
        StringBuilder stringBuilder = new StringBuilder();
        while ((inputLine = br.readLine()) != null)
            stringBuilder.append(inputLine);

        String result = stringBuilder.toString();

        getConfig().getString(licenseKeyPath());

        // firstMarker passes constant 27, the same as blockedMarker in checkRemoteStatus.
        // secondMarker and enableMarker pass 30 and 34, the same as alertMarker and acceptMarker.
        // A response containing both the first and the enable marker therefore disables the
        // plugin.
        if(result.contains(firstMarker())){
            // Every four-line banner in this method and in checkRemoteStatus passes request 31 for
            // its first and last line, so the banners differ only in their middle lines.
            System.out.println(firstLine1());
            System.out.println(firstLine2());
            System.out.println(firstLine3());
            System.out.println(firstLine4());
            pluginManagerForFirst().disablePlugin(this);
        }else if(result.contains(secondMarker())){
            System.out.println(secondLine1());
            System.out.println(secondLine2());
            System.out.println(secondLine3());
            System.out.println(secondLine4());
            ensureFiles();
            pluginManagerForSecond().disablePlugin(this);
        }else if(result.contains(enableMarker())) {
            System.out.println(enableLine1());
            System.out.println(enableLine2());
            System.out.println(enableLine3());
            System.out.println(enableLine4());

            // Thirteen listeners from the menu, shop and hoe groups are registered first, each
            // through its own plugin-manager call site.
            managerForHoeInteract().registerEvents(new HoeInteractListener(), this);
            managerForCallSite().registerEvents(new CallSiteResolver(), this);
            managerForShopMenu2().registerEvents(new ShopMenuListener2(), this);
            managerForShop().registerEvents(new ShopListener(), this);
            managerForMenuClick3().registerEvents(new MenuClickListener3(), this);
            managerForShopListener3().registerEvents(new ShopListener3(), this);
            managerForMenuListener().registerEvents(new MenuListener(), this);
            managerForMenuListener2().registerEvents(new MenuListener2(), this);
            managerForShopListener2().registerEvents(new ShopListener2(), this);
            managerForMenuClick2().registerEvents(new MenuClickListener2(), this);
            managerForShopMenu().registerEvents(new ShopMenuListener(), this);
            managerForMenuClick().registerEvents(new MenuClickListener(), this);
            managerForMenuClick4().registerEvents(new MenuClickListener4(), this);


            // These four listener classes are not imported, so they belong to this same package;
            // they are registered after the menu and shop listeners.
            managerForArmorStandDismount().registerEvents(new ArmorStandDismountListener(), this);
            managerForVehicle().registerEvents(new VehicleListener(), this);
            managerForHoeUpgrade().registerEvents(new HoeUpgradeListener(), this);
            managerForShopMenu3().registerEvents(new ShopMenuListener3(), this);

            // A first stats request goes out synchronously before any state below is initialised.
            // If it throws, onEnable catches the exception and the rest of this branch is skipped.
            reportStats();

            // From here on getInstance() returns this plugin, and the packet listener added below
            // receives it.
            instance = this;

            // Creates the default config and the data file if they are missing, before the
            // interval check below reads the config.
            ensureFiles();

            // Reads the key from string request 35, the same constant reportVersionKey passes. For
            // example, a missing key reads as 0.0, which differs from 0.32 and triggers the
            // renames.
            if(getConfig().getDouble(intervalKey()) != checkIntervalFactor){


                // The return values of renameTo are ignored, so a failed rename goes unnoticed.
                // Neither the in-memory values behind getConfig() nor serverKey are reloaded after
                // the default config is saved.
                sourceFile.renameTo(new File(getDataFolder(), renamedSourceName()));
                backupFile.renameTo(new File(getDataFolder(), renamedBackupName()));
                saveDefaultConfig();
            }
            // The manager must exist before the packet listener is added. VehicleSteerListener
            // receives instance, which was set above.
            protocolManager = protocolManagerProvider();
            protocolManager.addPacketListener(new VehicleSteerListener(instance));


            // The results of both constructors are not stored. RegionConfig receives the same
            // config object that is loaded from dataFile a few steps later, so the file's values
            // appear in that object only after the load.
            new HologramRegistry();
            new RegionConfig(this.config, this.dataFile);


            // Logs at INFO through the Server returned by call site 101, not through this plugin's
            // own logger.
            serverForLog().getLogger().log(Level.INFO, startupMessage());

            // Seconds. The scheduler counts 20 ticks per second, so 20L * 600 = 12000 ticks, 10
            // minutes, is used for both the first delay and the period.
            int checkInterval = 600;

            // The scheduler is reached through the plugin returned by call site 102, but the task
            // is registered under this plugin, so disabling this plugin cancels it.
            BossBarPlugin plugin = pluginForRepeat();

            plugin.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
            {
                @Override
                public void run(){
                    try{
                        // Runs on the main server thread, so the tick waits while the connection
                        // opens and the body is read.
                        BossBarPlugin.this.checkRemoteStatus();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }, 20L * checkInterval, 20L * checkInterval);


            // Tells the code below whether to schedule the save task.
            boolean dataLoaded = false;
            try{
                // If this fails, the object keeps whatever it held before, and the save task below
                // is not scheduled, so dataFile is left as it is.
                config.load(dataFile);
                dataLoaded = true;
            }catch (IOException | InvalidConfigurationException e){
                e.printStackTrace();

            }

            // Seconds: 20L * 1800 = 36000 ticks, 30 minutes, for both the first delay and the
            // period. One stats request has already gone out during enable.
            int reportInterval = 1800;

            // Call site 103 passes the same type and constant, 5, as pluginForRepeat, but it is
            // linked and cached in its own slot.
            BossBarPlugin plugin7 = pluginForStats();

            plugin7.getServer().getScheduler().scheduleSyncRepeatingTask(this, new Runnable()
            {
                @Override
                public void run(){
                    try{
                        BossBarPlugin.this.reportStats();
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }
            }, 20L * reportInterval, 20L * reportInterval);


            // Refreshes every hologram once per tick.
            new BukkitRunnable(){
                @Override
                public void run(){
                    // Asks call site 0 for the list again on every tick rather than keeping a copy
                    // between ticks.
                    List<Hologram> holograms = getHolograms();
                    for(Hologram hologram : holograms)
                        hologram.refresh();

                }

                // Links slot 0 once, using a ()List target type and the constants 0 and 1, with
                // the bootstrap handle from dispatchBootstrap. A LinkageError is cached, so every
                // later tick rethrows it through get() instead of relinking.
                private List<Hologram> getHolograms(){
                    Linkage linked = Linkage.cells.get(0);
                    if(linked == null){
                        try{
                            linked = Linkage.keep(0,
                                    Linkage.site(dispatchBootstrap(), MethodHandles.lookup(), "call", hologramListType(), 0L, 1), null);
                        }catch (LinkageError error){
                            linked = Linkage.keep(0, null, error);
                        }
                    }
                    try{
                        // invokeExact requires the target type to be exactly ()List, which
                        // Linkage.site has already checked against hologramListType. The raw List
                        // is then used unchecked as List<Hologram>.
                        return (List)((CallSite)linked.get()).getTarget().invokeExact();
                    }catch (Throwable thrown){
                        // Rethrows whatever the target threw, checked or not, unchanged.
                        throw Linkage.pass(thrown);
                    }
                }

                // Uses slot 1, separate from the static callBootstrap's slot 13 and the save
                // task's slot 3. All three look up CallDispatcher.bootstrap with the same
                // five-parameter type.
                private MethodHandle dispatchBootstrap(){
                    Linkage linked = Linkage.cells.get(1);
                    if(linked == null){
                        try{
                            linked = Linkage.keep(1,
                                    MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", dispatchBootstrapType()),
                                    null);
                        }catch (ReflectiveOperationException error){
                            // A ReflectiveOperationException from findStatic is turned into the
                            // matching LinkageError so it can be cached and rethrown like any
                            // linkage failure.
                            linked = Linkage.keep(1, null, Linkage.failure(error));
                        }catch (LinkageError error){
                            linked = Linkage.keep(1, null, error);
                        }
                    }
                    return (MethodHandle)linked.get();
                }

                // Must match the declared signature of CallDispatcher.bootstrap exactly, or
                // findStatic fails: (Lookup, String, MethodType, long, int) returning CallSite.
                private MethodType dispatchBootstrapType(){
                    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class,
                            int.class};
                    return MethodType.methodType(CallSite.class, parameters);
                }

                // The target type that Linkage.site compares the produced CallSite against; a
                // mismatch raises WrongMethodTypeException inside site.
                private MethodType hologramListType(){
                    Class<?>[] parameters = {};
                    return MethodType.methodType(List.class, parameters);
                }
            }.runTaskTimer(this, 0L, 1L);


            // Runs on the main thread with a 1200-tick first delay and a 1200-tick period: 60
            // seconds each at 20 ticks per second.
            if(dataLoaded)
            new BukkitRunnable(){
                @Override
                public void run(){
                    try{
                        // Both the config object and the file are fetched through call sites on
                        // every run, each call receiving this plugin as its single argument.
                        FileConfiguration config = configOf(BossBarPlugin.this);
                        File dataFile = dataFileOf(BossBarPlugin.this);
                        // Writes the whole in-memory YAML over dataFile. An IOException is
                        // printed, and the next run 60 seconds later tries again.
                        config.save(dataFile);
                    }catch (IOException e){
                        e.printStackTrace();
                    }
                }

                // Slot 2, with target type (BossBarPlugin)File and the constants 1 and 1. It is
                // first linked on the first save run, 60 seconds after enable.
                private File dataFileOf(BossBarPlugin plugin){
                    Linkage linked = Linkage.cells.get(2);
                    if(linked == null){
                        try{
                            linked = Linkage.keep(2,
                                    Linkage.site(dispatchBootstrap(), MethodHandles.lookup(), "call", dataFileAccessorType(), 1L, 1), null);
                        }catch (LinkageError error){
                            linked = Linkage.keep(2, null, error);
                        }
                    }
                    try{
                        return (File)((CallSite)linked.get()).getTarget().invokeExact(plugin);
                    }catch (Throwable thrown){
                        throw Linkage.pass(thrown);
                    }
                }

                // Slot 3 repeats the lookup done in the hologram task's slot 1, but caches it
                // separately, so each of the two task classes links it once.
                private MethodHandle dispatchBootstrap(){
                    Linkage linked = Linkage.cells.get(3);
                    if(linked == null){
                        try{
                            linked = Linkage.keep(3,
                                    MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", dispatchBootstrapType()),
                                    null);
                        }catch (ReflectiveOperationException error){
                            linked = Linkage.keep(3, null, Linkage.failure(error));
                        }catch (LinkageError error){
                            linked = Linkage.keep(3, null, error);
                        }
                    }
                    return (MethodHandle)linked.get();
                }

                private MethodType dispatchBootstrapType(){
                    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class,
                            int.class};
                    return MethodType.methodType(CallSite.class, parameters);
                }

                private MethodType dataFileAccessorType(){
                    Class<?>[] parameters = {BossBarPlugin.class};
                    return MethodType.methodType(File.class, parameters);
                }

                // Slot 4, with target type (BossBarPlugin)FileConfiguration and constant 0.
                // dataFileOf passes 1 instead, so the two call sites reach the bootstrap with
                // different arguments.
                private FileConfiguration configOf(BossBarPlugin plugin){
                    Linkage linked = Linkage.cells.get(4);
                    if(linked == null){
                        try{
                            linked = Linkage.keep(4,
                                    Linkage.site(dispatchBootstrap(), MethodHandles.lookup(), "call", configAccessorType(), 0L, 1), null);
                        }catch (LinkageError error){
                            linked = Linkage.keep(4, null, error);
                        }
                    }
                    try{
                        return (FileConfiguration)((CallSite)linked.get()).getTarget().invokeExact(plugin);
                    }catch (Throwable thrown){
                        throw Linkage.pass(thrown);
                    }
                }

                private MethodType configAccessorType(){
                    Class<?>[] parameters = {BossBarPlugin.class};
                    return MethodType.methodType(FileConfiguration.class, parameters);
                }
            }.runTaskTimer(this, 1200L, 1200L);



            // Built after the tasks are scheduled, and its result is not stored.
            new MessageConfig();
            // getCommand returns null when the name is not declared in plugin.yml. The call would
            // then throw NullPointerException, and finishEnable would not run.
            getCommand(commandName()).setExecutor(new MainCommand());

            // Last step of enable, made through call site 105 with a void type and constant 6.
            finishEnable();
        }else{
            System.out.println(shutdownLine1());
            System.out.println(shutdownLine2());
            System.out.println(shutdownLine3());
            System.out.println(shutdownLine4());
            pluginManagerForShutdown().disablePlugin(this);
        }
    }

    /**
     * Replaces every ampersand with the section sign U+00A7, which Minecraft uses to prefix
     * formatting codes. Example: "&6Gold" becomes "§6Gold". A null argument throws
     * NullPointerException.
     */
    public String colorize(final String originalString){
        return (originalString.replace('&', '\u00a7'));
    }

    /**
     * Scans every world returned by worlds() for armor stands whose custom name starts with
     * stationPrefix. For each one, it removes nearby stands whose names contain the station's
     * remaining name, then builds a weapon display from the helmet it found. The helmet's
     * durability chooses a scoped or a ranged spec, and the owner's UUID comes from the data
     * config.
     */
    public void removeArmorStandDrops(){
        for(World world : worlds()){
            for(ArmorStand armorStand : world.getEntitiesByClass(ArmorStand.class)){
                // Declared per station, so each station starts with no helmet and durability 0.
                short durability = 0;
                ItemStack helmet1 = null;

                // Unnamed stands and names without the prefix are skipped before any other work.
                if(armorStand.getCustomName() == null || !armorStand.getCustomName().startsWith(stationPrefix())){
                    continue;
                }
                System.out.println(armorStand.getCustomName());

                // Removes every occurrence of stationTag, not only a leading one. The remainder is
                // used both to match nearby stands and to build the owner path in the data config.
                String result = armorStand.getCustomName().replace(stationTag(), "");
                Location location = armorStand.getLocation();


                // getNearbyEntities takes half-sizes, so this covers an 8 by 8 by 8 box centred on
                // the station. Every armor stand in it whose name contains result is removed.
                for(final Entity entity : world.getNearbyEntities(armorStand.getLocation(), 4D, 4D, 4D)){
                    System.out.println(1);
                    if(entity instanceof ArmorStand){
                        ArmorStand armorStand1 = (ArmorStand)entity;
                        if(armorStand1.getCustomName() != null && armorStand1.getCustomName().contains(result)){
                            System.out.println(2);
                            armorStand1.remove();
                            // If several removed stands carry helmetTag, the last one iterated
                            // supplies both durability and helmet.
                            if(armorStand1.getCustomName().contains(helmetTag())){


                                // The item's damage value as a short; it chooses between the
                                // scoped and ranged spec below.
                                durability = armorStand1.getHelmet().getDurability();
                                helmet1 = armorStand1.getHelmet();
                                System.out.println(3);
                            }
                        }
                    }
                }


                // With no helmet found, the matching stands have already been removed above and no
                // new display is built.
                if(helmet1 == null){
                    continue;
                }
                // The infinity enchantment on the helmet becomes the enchanted flag. getItemMeta
                // can return null, for example for an empty item, and this line would then throw.
                boolean enchant = helmet1.getItemMeta().hasEnchant(Enchantment.ARROW_INFINITE);
                // The path is stationKeyPrefix + result + stationKeySuffix in the data config. A
                // missing value passes null to uuidOf, and an owner who is offline makes
                // getPlayer() return null, which is passed on as the player.
                OfflinePlayer offlinePlayer = offlinePlayerOf(uuidOf(config.getString(new StringBuilder(stationKeyPrefix()).append(result)
                        .append(stationKeySuffix()).toString())));


                // Both ranges are inclusive: 1124 to 1131 and 1180 to 1183. Example: 1128 and 1181
                // take the scoped path, while 1132 and 1179 take the ranged path.
                if(durability >= 1124 && durability <= 1131 ||
                        durability >= 1180 && durability <= 1183){


                    showScopedWeapon(scopedSpecOf(durability), offlinePlayer.getPlayer(), result, location, enchant);

                    // return ends the whole scan, so stands not yet visited in this world and in
                    // later worlds are not handled during this call. The ranged path below keeps
                    // looping instead.
                    return;
                }

                showRangedWeapon(rangedSpecOf(durability), offlinePlayer.getPlayer(), result, location, enchant);
            }
        }
    }


    /**
     * Static access to a given plugin's data configuration, the same object getConfig2 returns.
     */
    public static FileConfiguration getConfigOf(BossBarPlugin plugin){
        return plugin.config;
    }
    /**
     * Returns the same File object that ensureFiles creates and that the save task writes to.
     */
    public static File getDataFile(BossBarPlugin plugin) {return plugin.dataFile;}

    /**
     * Each static accessor below has the same shape. It reads its own slot of Linkage.cells. On
     * first use it asks a bootstrap for a CallSite and stores it with keep, or stores the
     * LinkageError instead. It then invokes the target exactly and rethrows anything through pass.
     * Here, slot 5 and string request 16 give the name used by the dataFile field initializer, so
     * this runs during construction.
     */
    private static String dataFileName(){
        Linkage linked = Linkage.cells.get(5);
        if(linked == null){
            try{
                // keep uses compareAndSet, so when two threads link at once, both end up using
                // whichever Linkage was stored first.
                linked = Linkage.keep(5, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 16L), null);
            }catch (LinkageError error){
                linked = Linkage.keep(5, null, error);
            }
        }
        try{
            // The cast to String makes the invocation type exactly ()String. Without it,
            // invokeExact would see a different type and throw WrongMethodTypeException.
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            // pass never returns. Writing throw in front only tells the compiler that this path
            // ends.
            throw Linkage.pass(thrown);
        }
    }

    // Bootstrap that resolves the plugin's encoded string constants.
    private static MethodHandle stringBootstrap(){
        // Slot 6 holds the handle to Dispatcher.bootstrap, looked up once and shared by every
        // string accessor. A failed lookup is cached there, so every string accessor then fails
        // with that same error.
        Linkage linked = Linkage.cells.get(6);
        if(linked == null){
            try{
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", stringBootstrapType()),
                        null);
            }catch (ReflectiveOperationException error){
                linked = Linkage.keep(6, null, Linkage.failure(error));
            }catch (LinkageError error){
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Four parameters, one fewer than the call bootstrap: string requests carry a single long and
     * no int.
     */
    private static MethodType stringBootstrapType(){
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Every string accessor asks for a ()String target, and site rejects a CallSite whose target
     * has any other type.
     */
    private static MethodType stringType(){
        Class<?>[] parameters = {};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 7, request 17; used by the sourceFile field initializer at construction.
     */
    private static String sourceFileName(){
        Linkage linked = Linkage.cells.get(7);
        if(linked == null){
            try{
                linked = Linkage.keep(7, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 17L), null);
            }catch (LinkageError error){
                linked = Linkage.keep(7, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8, request 18; used by backupFile, the second file renamed when the interval value does
     * not match.
     */
    private static String backupFileName(){
        Linkage linked = Linkage.cells.get(8);
        if(linked == null){
            try{
                linked = Linkage.keep(8, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 18L), null);
            }catch (LinkageError error){
                linked = Linkage.keep(8, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 9, request 19; the config path read into serverKey. checkKeyPath and licenseKeyPath
     * pass the same 19 from their own slots.
     */
    private static String serverKeyPath(){
        Linkage linked = Linkage.cells.get(9);
        if(linked == null){
            try{
                linked = Linkage.keep(9, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 19L), null);
            }catch (LinkageError error){
                linked = Linkage.keep(9, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 10, request 21; appended last in the boss bar title, after the gold colour code.
     */
    private static String titleEnd(){
        Linkage linked = Linkage.cells.get(10);
        if(linked == null){
            try{
                linked = Linkage.keep(10, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 21L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(10, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 11, request 20; placed between the percentage text and the gold colour code in the
     * title.
     */
    private static String titleMiddle(){
        Linkage linked = Linkage.cells.get(11);
        if(linked == null){
            try{
                linked = Linkage.keep(11, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 20L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(11, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 12, with target type (int)String and the constants 1 and 1; formats the whole-number
     * percentage at the start of the boss bar title.
     */
    private static String percentText(int percent){
        Linkage linked = Linkage.cells.get(12);
        if(linked == null){
            try{
                linked = Linkage.keep(12, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", intToStringType(), 1L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(12, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact(percent);
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    // Bootstrap that resolves the plugin's hidden method calls.
    private static MethodHandle callBootstrap(){
        // Slot 13 caches CallDispatcher.bootstrap for every static call accessor. The two tasks in
        // checkLicense look it up again in their own slots.
        Linkage linked = Linkage.cells.get(13);
        if(linked == null){
            try{
                linked = Linkage.keep(13,
                        MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callBootstrapType()), null);
            }catch (ReflectiveOperationException error){
                linked = Linkage.keep(13, null, Linkage.failure(error));
            }catch (LinkageError error){
                linked = Linkage.keep(13, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Five parameters: the four of the string bootstrap plus a trailing int, filled by the int
     * each call accessor passes to site after its long.
     */
    private static MethodType callBootstrapType(){
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType intToStringType(){
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 14, with target type (double)long and constant 0. setProgress narrows the long to int,
     * which keeps the value unchanged for the 0 to 100 range that valid progress produces.
     */
    private static long roundValue(double value){
        Linkage linked = Linkage.cells.get(14);
        if(linked == null){
            try{
                linked = Linkage.keep(14, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", doubleToLongType(), 0L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(14, null, error);
            }
        }
        try{
            return (long)((CallSite)linked.get()).getTarget().invokeExact(value);
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType doubleToLongType(){
        Class<?>[] parameters = {double.class};
        return MethodType.methodType(long.class, parameters);
    }

    /**
     * Slot 15, constant 2. Takes title, colour, style and a flag array, and returns the bar that
     * showBar stores in bossBar; showBar passes an empty flag array.
     */
    private static BossBar createBossBar(String s, BarColor c, BarStyle st, BarFlag[] f){
        Linkage linked = Linkage.cells.get(15);
        if(linked == null){
            try{
                linked = Linkage.keep(15, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", bossBarType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(15, null, error);
            }
        }
        try{
            return (BossBar)((CallSite)linked.get()).getTarget().invokeExact(s, c, st, f);
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType bossBarType(){
        Class<?>[] parameters = {String.class, BarColor.class, BarStyle.class, BarFlag[].class};
        return MethodType.methodType(BossBar.class, parameters);
    }

    /**
     * Slot 16, with target type ()int and constant 0; the number appended at the end of the status
     * URL. checkPrintNumber, reportUrlNumber and licenseUrlNumber use the same type and constant
     * from their own slots.
     */
    private static int checkUrlNumber(){
        Linkage linked = Linkage.cells.get(16);
        if(linked == null){
            try{
                linked = Linkage.keep(16, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", intType(), 0L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(16, null, error);
            }
        }
        try{
            return (int)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType intType(){
        Class<?>[] parameters = {};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Slot 17, request 23; sits between serverKey and the number in the status URL.
     */
    private static String checkUrlMiddle(){
        Linkage linked = Linkage.cells.get(17);
        if(linked == null){
            try{
                linked = Linkage.keep(17, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 23L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(17, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 18, request 22; the start of the status URL. checkPrintBase and licenseUrlBase pass 22
     * too.
     */
    private static String checkUrlBase(){
        Linkage linked = Linkage.cells.get(18);
        if(linked == null){
            try{
                linked = Linkage.keep(18, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 22L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(18, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 19, request 24; the header name set before connecting. The stats and license calls use
     * request 24 as well.
     */
    private static String checkHeaderName(){
        Linkage linked = Linkage.cells.get(19);
        if(linked == null){
            try{
                linked = Linkage.keep(19, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 24L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(19, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 20, request 25; the header value paired with checkHeaderName.
     */
    private static String checkHeaderValue(){
        Linkage linked = Linkage.cells.get(20);
        if(linked == null){
            try{
                linked = Linkage.keep(20, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 25L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(20, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 21, with target type (String)Charset and constant 1. licenseCharset also uses 1, while
     * reportCharset uses 3 with the same type.
     */
    private static Charset checkCharset(String name){
        Linkage linked = Linkage.cells.get(21);
        if(linked == null){
            try{
                linked = Linkage.keep(21, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", stringToCharsetType(), 1L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(21, null, error);
            }
        }
        try{
            return (Charset)((CallSite)linked.get()).getTarget().invokeExact(name);
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringToCharsetType(){
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(Charset.class, parameters);
    }

    /**
     * Slot 22, request 26; the charset name handed to checkCharset.
     */
    private static String checkCharsetName(){
        Linkage linked = Linkage.cells.get(22);
        if(linked == null){
            try{
                linked = Linkage.keep(22, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 26L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(22, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 23; the number at the end of the console line, linked separately from checkUrlNumber
     * although the request is the same.
     */
    private static int checkPrintNumber(){
        Linkage linked = Linkage.cells.get(23);
        if(linked == null){
            try{
                linked = Linkage.keep(23, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", intType(), 0L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(23, null, error);
            }
        }
        try{
            return (int)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 24 passes request 23, the same as checkUrlMiddle.
     */
    private static String checkPrintMiddle(){
        Linkage linked = Linkage.cells.get(24);
        if(linked == null){
            try{
                linked = Linkage.keep(24, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 23L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(24, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 25 passes request 22, the same as checkUrlBase.
     */
    private static String checkPrintBase(){
        Linkage linked = Linkage.cells.get(25);
        if(linked == null){
            try{
                linked = Linkage.keep(25, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 22L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(25, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 26, request 19; its value is passed to getConfig().getString in checkRemoteStatus.
     */
    private static String checkKeyPath(){
        Linkage linked = Linkage.cells.get(26);
        if(linked == null){
            try{
                linked = Linkage.keep(26, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 19L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(26, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 27, request 27; the first marker tested in checkRemoteStatus. firstMarker passes the
     * same 27.
     */
    private static String blockedMarker(){
        Linkage linked = Linkage.cells.get(27);
        if(linked == null){
            try{
                linked = Linkage.keep(27, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 27L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(27, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 28, with target type ()Collection and constant 2; the players that each receive the
     * warning.
     */
    private static Collection<Player> onlinePlayers(){
        Linkage linked = Linkage.cells.get(28);
        if(linked == null){
            try{
                linked = Linkage.keep(28, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", collectionType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(28, null, error);
            }
        }
        try{
            return (Collection)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType collectionType(){
        Class<?>[] parameters = {};
        return MethodType.methodType(Collection.class, parameters);
    }

    /**
     * Slot 29, request 28; the text repeated 100 times to each player from onlinePlayers.
     */
    private static String warningMessage(){
        Linkage linked = Linkage.cells.get(29);
        if(linked == null){
            try{
                linked = Linkage.keep(29, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 28L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(29, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 30, with target type (String)int and constant 3. It receives the colorized
     * announcement, and its int result is not used.
     */
    private static int announce(String message){
        Linkage linked = Linkage.cells.get(30);
        if(linked == null){
            try{
                linked = Linkage.keep(30, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", stringToIntType(), 3L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(30, null, error);
            }
        }
        try{
            return (int)((CallSite)linked.get()).getTarget().invokeExact(message);
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringToIntType(){
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(int.class, parameters);
    }

    /**
     * Slot 31, request 29. The text goes through colorize before announce, so ampersand codes in
     * it become formatting codes.
     */
    private static String announcementText(){
        Linkage linked = Linkage.cells.get(31);
        if(linked == null){
            try{
                linked = Linkage.keep(31, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 29L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(31, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 32, with target type ()PluginManager and constant 4. The alert and reject managers also
     * use 4, while the listener-registration managers use 2.
     */
    private static PluginManager pluginManagerForBlock(){
        Linkage linked = Linkage.cells.get(32);
        if(linked == null){
            try{
                linked = Linkage.keep(32, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 4L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(32, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by every plugin-manager accessor; they differ only in slot and constant.
     */
    private static MethodType pluginManagerType(){
        Class<?>[] parameters = {};
        return MethodType.methodType(PluginManager.class, parameters);
    }

    /**
     * Slot 33, request 30; the same request as secondMarker in checkLicense.
     */
    private static String alertMarker(){
        Linkage linked = Linkage.cells.get(33);
        if(linked == null){
            try{
                linked = Linkage.keep(33, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 30L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(33, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 34, request 31; the framing line that opens and closes each banner.
     */
    private static String alertLine1(){
        Linkage linked = Linkage.cells.get(34);
        if(linked == null){
            try{
                linked = Linkage.keep(34, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 31L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(34, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 35, request 32; secondLine2 passes the same request.
     */
    private static String alertLine2(){
        Linkage linked = Linkage.cells.get(35);
        if(linked == null){
            try{
                linked = Linkage.keep(35, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 32L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(35, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 36, request 33; the third line of every banner here except the enable banner.
     */
    private static String alertLine3(){
        Linkage linked = Linkage.cells.get(36);
        if(linked == null){
            try{
                linked = Linkage.keep(36, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 33L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(36, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 37 repeats request 31, so the alert banner ends with the line it began with.
     */
    private static String alertLine4(){
        Linkage linked = Linkage.cells.get(37);
        if(linked == null){
            try{
                linked = Linkage.keep(37, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 31L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(37, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 38, constant 4; the plugin is disabled through it after the alert banner.
     */
    private static PluginManager pluginManagerForAlert(){
        Linkage linked = Linkage.cells.get(38);
        if(linked == null){
            try{
                linked = Linkage.keep(38, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 4L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(38, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 39, request 34; enableMarker in checkLicense passes the same 34.
     */
    private static String acceptMarker(){
        Linkage linked = Linkage.cells.get(39);
        if(linked == null){
            try{
                linked = Linkage.keep(39, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 34L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(39, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 40, constant 4; used when the accept marker is missing from the status response.
     */
    private static PluginManager pluginManagerForReject(){
        Linkage linked = Linkage.cells.get(40);
        if(linked == null){
            try{
                linked = Linkage.keep(40, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 4L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(40, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 41, request 35; the config path of the version value put in the stats URL.
     */
    private static String reportVersionKey(){
        Linkage linked = Linkage.cells.get(41);
        if(linked == null){
            try{
                linked = Linkage.keep(41, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 35L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(41, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 42 goes through callBootstrap, not the string bootstrap, asking for a ()String target
     * with constant 2; its result is appended last to the stats URL.
     */
    private static String reportUrlTail(){
        Linkage linked = Linkage.cells.get(42);
        if(linked == null){
            try{
                linked = Linkage.keep(42, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", stringType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(42, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 43, request 40; follows the version value in the stats URL.
     */
    private static String reportVersionSuffix(){
        Linkage linked = Linkage.cells.get(43);
        if(linked == null){
            try{
                linked = Linkage.keep(43, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 40L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(43, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 44, request 39; precedes the version value in the stats URL.
     */
    private static String reportVersionPrefix(){
        Linkage linked = Linkage.cells.get(44);
        if(linked == null){
            try{
                linked = Linkage.keep(44, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 39L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(44, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 45, with target type ()Collection and constant 1. Only its size is used, appended as a
     * decimal number. onlinePlayers asks for the same type with constant 2.
     */
    private static Collection reportPlayers(){
        Linkage linked = Linkage.cells.get(45);
        if(linked == null){
            try{
                linked = Linkage.keep(45, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", collectionType(), 1L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(45, null, error);
            }
        }
        try{
            return (Collection)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 46, request 38; precedes the player count in the stats URL.
     */
    private static String reportPlayersPrefix(){
        Linkage linked = Linkage.cells.get(46);
        if(linked == null){
            try{
                linked = Linkage.keep(46, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 38L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(46, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 47, request 37; precedes serverKey in the stats URL.
     */
    private static String reportKeyPrefix(){
        Linkage linked = Linkage.cells.get(47);
        if(linked == null){
            try{
                linked = Linkage.keep(47, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 37L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(47, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 48; its number follows reportUrlBase directly, before reportKeyPrefix.
     */
    private static int reportUrlNumber(){
        Linkage linked = Linkage.cells.get(48);
        if(linked == null){
            try{
                linked = Linkage.keep(48, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", intType(), 0L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(48, null, error);
            }
        }
        try{
            return (int)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 49, request 36; the start of the stats URL.
     */
    private static String reportUrlBase(){
        Linkage linked = Linkage.cells.get(49);
        if(linked == null){
            try{
                linked = Linkage.keep(49, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 36L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(49, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 50 repeats request 24 in its own slot, for the stats call's header name.
     */
    private static String reportHeaderName(){
        Linkage linked = Linkage.cells.get(50);
        if(linked == null){
            try{
                linked = Linkage.keep(50, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 24L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(50, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 51 repeats request 25, for the stats call's header value.
     */
    private static String reportHeaderValue(){
        Linkage linked = Linkage.cells.get(51);
        if(linked == null){
            try{
                linked = Linkage.keep(51, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 25L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(51, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 52, with constant 3 rather than the 1 used by the status and license charset accessors.
     */
    private static Charset reportCharset(String name){
        Linkage linked = Linkage.cells.get(52);
        if(linked == null){
            try{
                linked = Linkage.keep(52, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", stringToCharsetType(), 3L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(52, null, error);
            }
        }
        try{
            return (Charset)((CallSite)linked.get()).getTarget().invokeExact(name);
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 53 repeats request 26, the charset name.
     */
    private static String reportCharsetName(){
        Linkage linked = Linkage.cells.get(53);
        if(linked == null){
            try{
                linked = Linkage.keep(53, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 26L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(53, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 54; the number at the end of the license URL.
     */
    private static int licenseUrlNumber(){
        Linkage linked = Linkage.cells.get(54);
        if(linked == null){
            try{
                linked = Linkage.keep(54, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", intType(), 0L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(54, null, error);
            }
        }
        try{
            return (int)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 55, request 23; sits between serverKey and the number.
     */
    private static String licenseUrlMiddle(){
        Linkage linked = Linkage.cells.get(55);
        if(linked == null){
            try{
                linked = Linkage.keep(55, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 23L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(55, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 56, request 22; the start of the license URL.
     */
    private static String licenseUrlBase(){
        Linkage linked = Linkage.cells.get(56);
        if(linked == null){
            try{
                linked = Linkage.keep(56, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 22L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(56, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 57, request 24; the header name for the license call.
     */
    private static String licenseHeaderName(){
        Linkage linked = Linkage.cells.get(57);
        if(linked == null){
            try{
                linked = Linkage.keep(57, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 24L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(57, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 58, request 25; the header value for the license call.
     */
    private static String licenseHeaderValue(){
        Linkage linked = Linkage.cells.get(58);
        if(linked == null){
            try{
                linked = Linkage.keep(58, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 25L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(58, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 59, constant 1, the same as checkCharset.
     */
    private static Charset licenseCharset(String name){
        Linkage linked = Linkage.cells.get(59);
        if(linked == null){
            try{
                linked = Linkage.keep(59, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", stringToCharsetType(), 1L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(59, null, error);
            }
        }
        try{
            return (Charset)((CallSite)linked.get()).getTarget().invokeExact(name);
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 60, request 26; the charset name for the license response.
     */
    private static String licenseCharsetName(){
        Linkage linked = Linkage.cells.get(60);
        if(linked == null){
            try{
                linked = Linkage.keep(60, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 26L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(60, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 61, request 19; its value is passed to getConfig().getString in checkLicense.
     */
    private static String licenseKeyPath(){
        Linkage linked = Linkage.cells.get(61);
        if(linked == null){
            try{
                linked = Linkage.keep(61, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 19L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(61, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 62, request 27; the first of the three markers checkLicense tests.
     */
    private static String firstMarker(){
        Linkage linked = Linkage.cells.get(62);
        if(linked == null){
            try{
                linked = Linkage.keep(62, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 27L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(62, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 63, request 31.
     */
    private static String firstLine1(){
        Linkage linked = Linkage.cells.get(63);
        if(linked == null){
            try{
                linked = Linkage.keep(63, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 31L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(63, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 64, request 41; the line that sets this banner apart from the others.
     */
    private static String firstLine2(){
        Linkage linked = Linkage.cells.get(64);
        if(linked == null){
            try{
                linked = Linkage.keep(64, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 41L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(64, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 65, request 33.
     */
    private static String firstLine3(){
        Linkage linked = Linkage.cells.get(65);
        if(linked == null){
            try{
                linked = Linkage.keep(65, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 33L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(65, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 66, request 31, closing the banner.
     */
    private static String firstLine4(){
        Linkage linked = Linkage.cells.get(66);
        if(linked == null){
            try{
                linked = Linkage.keep(66, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 31L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(66, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 67 uses constant 2, like the registration managers, not the 4 used by the status
     * check's managers.
     */
    private static PluginManager pluginManagerForFirst(){
        Linkage linked = Linkage.cells.get(67);
        if(linked == null){
            try{
                linked = Linkage.keep(67, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(67, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 68, request 30; checked only after the first marker is absent.
     */
    private static String secondMarker(){
        Linkage linked = Linkage.cells.get(68);
        if(linked == null){
            try{
                linked = Linkage.keep(68, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 30L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(68, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 69, request 31.
     */
    private static String secondLine1(){
        Linkage linked = Linkage.cells.get(69);
        if(linked == null){
            try{
                linked = Linkage.keep(69, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 31L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(69, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 70, request 32, the same middle line as the alert banner.
     */
    private static String secondLine2(){
        Linkage linked = Linkage.cells.get(70);
        if(linked == null){
            try{
                linked = Linkage.keep(70, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 32L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(70, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 71, request 33.
     */
    private static String secondLine3(){
        Linkage linked = Linkage.cells.get(71);
        if(linked == null){
            try{
                linked = Linkage.keep(71, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 33L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(71, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 72, request 31.
     */
    private static String secondLine4(){
        Linkage linked = Linkage.cells.get(72);
        if(linked == null){
            try{
                linked = Linkage.keep(72, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 31L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(72, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 73, constant 2; the plugin disables through it after ensureFiles has run.
     */
    private static PluginManager pluginManagerForSecond(){
        Linkage linked = Linkage.cells.get(73);
        if(linked == null){
            try{
                linked = Linkage.keep(73, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(73, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 74, request 34; the only marker that leads to the full enable.
     */
    private static String enableMarker(){
        Linkage linked = Linkage.cells.get(74);
        if(linked == null){
            try{
                linked = Linkage.keep(74, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 34L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(74, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 75, request 31.
     */
    private static String enableLine1(){
        Linkage linked = Linkage.cells.get(75);
        if(linked == null){
            try{
                linked = Linkage.keep(75, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 31L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(75, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 76, request 42.
     */
    private static String enableLine2(){
        Linkage linked = Linkage.cells.get(76);
        if(linked == null){
            try{
                linked = Linkage.keep(76, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 42L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(76, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 77, request 43; the only third banner line that does not use 33.
     */
    private static String enableLine3(){
        Linkage linked = Linkage.cells.get(77);
        if(linked == null){
            try{
                linked = Linkage.keep(77, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 43L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(77, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 78, request 31.
     */
    private static String enableLine4(){
        Linkage linked = Linkage.cells.get(78);
        if(linked == null){
            try{
                linked = Linkage.keep(78, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 31L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(78, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slots 79 to 95 each link a plugin manager for one registerEvents call in checkLicense. All
     * use the same type and constant 2, so the slot is the only difference between them.
     */
    private static PluginManager managerForHoeInteract(){
        Linkage linked = Linkage.cells.get(79);
        if(linked == null){
            try{
                linked = Linkage.keep(79, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(79, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForCallSite(){
        Linkage linked = Linkage.cells.get(80);
        if(linked == null){
            try{
                linked = Linkage.keep(80, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(80, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForShopMenu2(){
        Linkage linked = Linkage.cells.get(81);
        if(linked == null){
            try{
                linked = Linkage.keep(81, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(81, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForShop(){
        Linkage linked = Linkage.cells.get(82);
        if(linked == null){
            try{
                linked = Linkage.keep(82, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(82, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForMenuClick3(){
        Linkage linked = Linkage.cells.get(83);
        if(linked == null){
            try{
                linked = Linkage.keep(83, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(83, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForShopListener3(){
        Linkage linked = Linkage.cells.get(84);
        if(linked == null){
            try{
                linked = Linkage.keep(84, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(84, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForMenuListener(){
        Linkage linked = Linkage.cells.get(85);
        if(linked == null){
            try{
                linked = Linkage.keep(85, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(85, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForMenuListener2(){
        Linkage linked = Linkage.cells.get(86);
        if(linked == null){
            try{
                linked = Linkage.keep(86, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(86, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForShopListener2(){
        Linkage linked = Linkage.cells.get(87);
        if(linked == null){
            try{
                linked = Linkage.keep(87, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(87, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForMenuClick2(){
        Linkage linked = Linkage.cells.get(88);
        if(linked == null){
            try{
                linked = Linkage.keep(88, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(88, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForShopMenu(){
        Linkage linked = Linkage.cells.get(89);
        if(linked == null){
            try{
                linked = Linkage.keep(89, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(89, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForMenuClick(){
        Linkage linked = Linkage.cells.get(90);
        if(linked == null){
            try{
                linked = Linkage.keep(90, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(90, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForMenuClick4(){
        Linkage linked = Linkage.cells.get(91);
        if(linked == null){
            try{
                linked = Linkage.keep(91, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(91, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForArmorStandDismount(){
        Linkage linked = Linkage.cells.get(92);
        if(linked == null){
            try{
                linked = Linkage.keep(92, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(92, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForVehicle(){
        Linkage linked = Linkage.cells.get(93);
        if(linked == null){
            try{
                linked = Linkage.keep(93, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(93, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForHoeUpgrade(){
        Linkage linked = Linkage.cells.get(94);
        if(linked == null){
            try{
                linked = Linkage.keep(94, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(94, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static PluginManager managerForShopMenu3(){
        Linkage linked = Linkage.cells.get(95);
        if(linked == null){
            try{
                linked = Linkage.keep(95, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(95, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 96, request 35, shared with reportVersionKey; the value at this path is compared with
     * checkIntervalFactor.
     */
    private static String intervalKey(){
        Linkage linked = Linkage.cells.get(96);
        if(linked == null){
            try{
                linked = Linkage.keep(96, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 35L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(96, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 97, request 44; the new name given to sourceFile inside the data folder.
     */
    private static String renamedSourceName(){
        Linkage linked = Linkage.cells.get(97);
        if(linked == null){
            try{
                linked = Linkage.keep(97, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 44L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(97, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 98, request 45; the new name given to backupFile.
     */
    private static String renamedBackupName(){
        Linkage linked = Linkage.cells.get(98);
        if(linked == null){
            try{
                linked = Linkage.keep(98, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 45L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(98, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 99, with target type ()ProtocolManager and constant 3; the result is stored in
     * protocolManager.
     */
    private static ProtocolManager protocolManagerProvider(){
        Linkage linked = Linkage.cells.get(99);
        if(linked == null){
            try{
                linked = Linkage.keep(99, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", protocolManagerType(), 3L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(99, null, error);
            }
        }
        try{
            return (ProtocolManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType protocolManagerType(){
        Class<?>[] parameters = {};
        return MethodType.methodType(ProtocolManager.class, parameters);
    }

    /**
     * Slot 100, request 46; the message logged at INFO once enable has set up its listeners and
     * objects.
     */
    private static String startupMessage(){
        Linkage linked = Linkage.cells.get(100);
        if(linked == null){
            try{
                linked = Linkage.keep(100, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 46L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(100, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 101, with target type ()Server and constant 4; only its logger is used.
     */
    private static Server serverForLog(){
        Linkage linked = Linkage.cells.get(101);
        if(linked == null){
            try{
                linked = Linkage.keep(101, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", serverType(), 4L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(101, null, error);
            }
        }
        try{
            return (Server)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType serverType(){
        Class<?>[] parameters = {};
        return MethodType.methodType(Server.class, parameters);
    }

    /**
     * Slot 102, with target type ()BossBarPlugin and constant 5; used only to reach the scheduler.
     */
    private static BossBarPlugin pluginForRepeat(){
        Linkage linked = Linkage.cells.get(102);
        if(linked == null){
            try{
                linked = Linkage.keep(102, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginType(), 5L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(102, null, error);
            }
        }
        try{
            return (BossBarPlugin)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType pluginType(){
        Class<?>[] parameters = {};
        return MethodType.methodType(BossBarPlugin.class, parameters);
    }

    private static BossBarPlugin pluginForStats(){
        Linkage linked = Linkage.cells.get(103);
        if(linked == null){
            try{
                linked = Linkage.keep(103, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginType(), 5L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(103, null, error);
            }
        }
        try{
            return (BossBarPlugin)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 104, request 47; must name a command declared for this plugin, or getCommand returns
     * null.
     */
    private static String commandName(){
        Linkage linked = Linkage.cells.get(104);
        if(linked == null){
            try{
                linked = Linkage.keep(104, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 47L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(104, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 105; the void target is invoked with no arguments and returns nothing.
     */
    private static void finishEnable(){
        Linkage linked = Linkage.cells.get(105);
        if(linked == null){
            try{
                linked = Linkage.keep(105, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", voidType(), 6L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(105, null, error);
            }
        }
        try{
            ((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType voidType(){
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slots 106 to 109 form the shutdown banner, passing requests 31, 48, 33 and 31.
     */
    private static String shutdownLine1(){
        Linkage linked = Linkage.cells.get(106);
        if(linked == null){
            try{
                linked = Linkage.keep(106, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 31L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(106, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static String shutdownLine2(){
        Linkage linked = Linkage.cells.get(107);
        if(linked == null){
            try{
                linked = Linkage.keep(107, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 48L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(107, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static String shutdownLine3(){
        Linkage linked = Linkage.cells.get(108);
        if(linked == null){
            try{
                linked = Linkage.keep(108, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 33L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(108, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static String shutdownLine4(){
        Linkage linked = Linkage.cells.get(109);
        if(linked == null){
            try{
                linked = Linkage.keep(109, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 31L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(109, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 110, constant 2; the plugin disables through it after the shutdown banner.
     */
    private static PluginManager pluginManagerForShutdown(){
        Linkage linked = Linkage.cells.get(110);
        if(linked == null){
            try{
                linked = Linkage.keep(110, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", pluginManagerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(110, null, error);
            }
        }
        try{
            return (PluginManager)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 111, with target type ()List and constant 0: the same type and constants as the
     * hologram list in slot 0, but linked through the static callBootstrap.
     */
    private static List<World> worlds(){
        Linkage linked = Linkage.cells.get(111);
        if(linked == null){
            try{
                linked = Linkage.keep(111, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", listType(), 0L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(111, null, error);
            }
        }
        try{
            return (List)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType listType(){
        Class<?>[] parameters = {};
        return MethodType.methodType(List.class, parameters);
    }

    /**
     * Slot 112, request 49; a custom name must start with it to count as a station.
     */
    private static String stationPrefix(){
        Linkage linked = Linkage.cells.get(112);
        if(linked == null){
            try{
                linked = Linkage.keep(112, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 49L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(112, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 113, request 50; removed from the station's name wherever it occurs.
     */
    private static String stationTag(){
        Linkage linked = Linkage.cells.get(113);
        if(linked == null){
            try{
                linked = Linkage.keep(113, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 50L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(113, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 114, request 51; marks the nearby stand whose helmet is kept.
     */
    private static String helmetTag(){
        Linkage linked = Linkage.cells.get(114);
        if(linked == null){
            try{
                linked = Linkage.keep(114, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 51L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(114, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 115, with target type (UUID)OfflinePlayer and constant 2.
     */
    private static OfflinePlayer offlinePlayerOf(UUID uuid){
        Linkage linked = Linkage.cells.get(115);
        if(linked == null){
            try{
                linked = Linkage.keep(115, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", uuidToOfflinePlayerType(), 2L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(115, null, error);
            }
        }
        try{
            return (OfflinePlayer)((CallSite)linked.get()).getTarget().invokeExact(uuid);
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType uuidToOfflinePlayerType(){
        Class<?>[] parameters = {UUID.class};
        return MethodType.methodType(OfflinePlayer.class, parameters);
    }

    /**
     * Slot 116, with target type (String)UUID and constant 1; it receives the raw config value,
     * which is null when the path is missing.
     */
    private static UUID uuidOf(String s){
        Linkage linked = Linkage.cells.get(116);
        if(linked == null){
            try{
                linked = Linkage.keep(116, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", stringToUuidType(), 1L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(116, null, error);
            }
        }
        try{
            return (UUID)((CallSite)linked.get()).getTarget().invokeExact(s);
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringToUuidType(){
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(UUID.class, parameters);
    }

    /**
     * Slot 117, request 53; appended after the station name in the owner path.
     */
    private static String stationKeySuffix(){
        Linkage linked = Linkage.cells.get(117);
        if(linked == null){
            try{
                linked = Linkage.keep(117, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 53L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(117, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 118, request 52; placed before the station name in the owner path.
     */
    private static String stationKeyPrefix(){
        Linkage linked = Linkage.cells.get(118);
        if(linked == null){
            try{
                linked = Linkage.keep(118, Linkage.site(stringBootstrap(), MethodHandles.lookup(), "get", stringType(), 52L),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(118, null, error);
            }
        }
        try{
            return (String)((CallSite)linked.get()).getTarget().invokeExact();
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 119, constant 4. The void target receives the spec, a player that may be null, the
     * station name, the location and the infinity flag.
     */
    private static void showScopedWeapon(ScopedWeaponSpec spec, Player player, String station, Location location, boolean enchanted){
        Linkage linked = Linkage.cells.get(119);
        if(linked == null){
            try{
                linked = Linkage.keep(119, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", scopedShowType(), 4L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(119, null, error);
            }
        }
        try{
            ((CallSite)linked.get()).getTarget().invokeExact(spec, player, station, location, enchanted);
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType scopedShowType(){
        Class<?>[] parameters = {ScopedWeaponSpec.class, Player.class, String.class, Location.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 120, with target type (short)ScopedWeaponSpec and constant 3; reached only for
     * durability values in the two scoped ranges.
     */
    private static ScopedWeaponSpec scopedSpecOf(short damage){
        Linkage linked = Linkage.cells.get(120);
        if(linked == null){
            try{
                linked = Linkage.keep(120, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", scopedSpecType(), 3L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(120, null, error);
            }
        }
        try{
            return (ScopedWeaponSpec)((CallSite)linked.get()).getTarget().invokeExact(damage);
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType scopedSpecType(){
        Class<?>[] parameters = {short.class};
        return MethodType.methodType(ScopedWeaponSpec.class, parameters);
    }

    /**
     * Slot 121, constant 6; takes the same arguments as showScopedWeapon, but with a ranged spec.
     */
    private static void showRangedWeapon(RangedWeaponSpec spec, Player player, String station, Location location, boolean enchanted){
        Linkage linked = Linkage.cells.get(121);
        if(linked == null){
            try{
                linked = Linkage.keep(121, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", rangedShowType(), 6L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(121, null, error);
            }
        }
        try{
            ((CallSite)linked.get()).getTarget().invokeExact(spec, player, station, location, enchanted);
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType rangedShowType(){
        Class<?>[] parameters = {RangedWeaponSpec.class, Player.class, String.class, Location.class, boolean.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 122, with target type (short)RangedWeaponSpec and constant 5; the highest slot index
     * the cells array holds.
     */
    private static RangedWeaponSpec rangedSpecOf(short damage){
        Linkage linked = Linkage.cells.get(122);
        if(linked == null){
            try{
                linked = Linkage.keep(122, Linkage.site(callBootstrap(), MethodHandles.lookup(), "call", rangedSpecType(), 5L, 1),
                        null);
            }catch (LinkageError error){
                linked = Linkage.keep(122, null, error);
            }
        }
        try{
            return (RangedWeaponSpec)((CallSite)linked.get()).getTarget().invokeExact(damage);
        }catch (Throwable thrown){
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType rangedSpecType(){
        Class<?>[] parameters = {short.class};
        return MethodType.methodType(RangedWeaponSpec.class, parameters);
    }

    // Caches each resolved call site or bootstrap handle (or its linkage failure) per cell.
    private static final class Linkage{
        /**
         * 123 cells cover slots 0 to 122, and an index of 123 or more throws
         * IndexOutOfBoundsException. Each accessor must own its index: two accessors sharing one
         * would both get whichever call site was stored there first.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(123);
        /**
         * A CallSite or a MethodHandle, depending on the slot; null whenever error is set.
         */
        final Object value;
        /**
         * When non-null, get throws it instead of returning value, so a failed link is never
         * attempted again.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error){
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only if the slot is still empty, then re-reads the slot. A caller that lost the
         * race uses the winner's value or error, and its own result is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error){
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call, always the same instance, so every caller after a
         * failed link sees that one error.
         */
        Object get(){
            if(error != null){
                throw error;
            }
            return value;
        }

        /**
         * arguments holds the lookup, the name, the target type and the bootstrap's extra values,
         * so arguments[2] is the MethodType. A result that is not a CallSite, or whose target type
         * differs, is rejected, so the exact invocation at each call point can rely on that type.
         * Errors pass through unchanged; any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments){
            try{
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)){
                    throw new ClassCastException();
                }
                if(!((CallSite)made).getTarget().type().equals(arguments[2])){
                    throw new WrongMethodTypeException();
                }
                return made;
            }catch (Error error){
                throw error;
            }catch (Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. It invokes
         * the bootstrap, then passes the result through an identity handle for the class in
         * arguments[2]. If the value is not of that class, the ClassCastException is wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments){
            try{
                if(bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class){
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }catch (Error error){
                throw error;
            }catch (Throwable thrown){
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError. A LinkageError cause is
         * returned as it is. IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. The cause is
         * set to the original cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown){
            if(thrown.getCause() instanceof LinkageError){
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException){
                error = new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException){
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException){
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws its argument unchanged. The cast to T is unchecked and erased, so checked
         * exceptions escape without a throws clause. The RuntimeException return type only lets
         * callers write throw Linkage.pass(...) so that every path visibly ends; the method never
         * returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T{
            throw (T)thrown;
        }
    }

}

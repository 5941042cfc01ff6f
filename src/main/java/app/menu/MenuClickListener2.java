/*
 * Handles clicks in one gold-titled menu: every click there is cancelled, and clicking the item
 * whose gold display name matches a fixed text opens a new 27-slot menu. The new menu holds one
 * diamond hoe per spec from a fetched list, then a barrier, a glass pane and a wooden door. The
 * display texts, the inventory factory and the spec list all come from call sites linked at
 * runtime. Each private helper owns one of 18 slots in a shared cache, links once through a
 * bootstrap method from Dispatcher or CallDispatcher, and then invokes the cached target, or
 * rethrows the cached link error on every later call.
 */
package app.menu;

import app.ItemBuilder;
import app.hoe.RangedWeaponSpec;
import app.hologram.dispatch.CallDispatcher;
import app.strings.Dispatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Must be registered as a Bukkit listener for onInventoryClick to receive events; it keeps no
 * instance state, and all caching lives in the static CallSiteCache cells.
 */
public class MenuClickListener2 implements Listener {
  
  /**
   * Compares titles and names by text only, so any inventory whose name matches the gold title is
   * treated as this menu.
   */
  @EventHandler
  public void onInventoryClick(InventoryClickEvent e){
    Inventory inv = e.getInventory();
    // The title match ignores case, while the item-name match further down uses exact equals, so a
    // differently cased item name will not open the submenu.
    if(inv.getName().equalsIgnoreCase(ChatColor.GOLD + menuTitle())){
      // Cancelling first means even clicks on empty slots or items without meta cannot move items
      // out of this menu.
      e.setCancelled(true);
      ItemStack item = e.getCurrentItem();
      HumanEntity he = e.getWhoClicked();
      Player player = (Player)he;
      // A null current item, such as a click outside the slots, ends handling here with the event
      // already cancelled.
      if(e.getCurrentItem() == null) {
        return;
      }
      // Items without meta have no display name to compare and are left cancelled and unhandled.
      if(item.hasItemMeta()){
        String barrint = item.getItemMeta().getDisplayName();
        String barbar = (ChatColor.GOLD + openItemName());
        if (barbar.equals(barrint)) {
          // The new menu has a null holder and 27 slots, and it is built through the call site in
          // slot 3 rather than directly.
          Inventory it = createInventory(null, 27, ChatColor.GOLD + headerTitle());
          
          // ItemBuilder only sets material and lore here, so the gold display name is applied
          // afterwards through the item's meta.
          ItemStack bo = new ItemBuilder(Material.BARRIER).addLore(barrierLore()).build();
          ItemMeta m4 = bo.getItemMeta();
          m4.setDisplayName(ChatColor.GOLD + barrierName());
          bo.setItemMeta(m4);
          
          // Durability 7 selects a pane variant; the builder sets it before build so the meta
          // taken next already belongs to that variant.
          ItemStack re = new ItemBuilder(Material.STAINED_GLASS_PANE)
                  .setDurability((short)7).addLore(paneLore()).build();
          ItemMeta m5 = re.getItemMeta();
          m5.setDisplayName(ChatColor.GOLD + paneName());
          re.setItemMeta(m5);
          
          ItemStack wd = new ItemBuilder(Material.WOOD_DOOR).addLore(doorLore()).build();
          ItemMeta m6 = wd.getItemMeta();
          m6.setDisplayName(ChatColor.GOLD + doorName());
          wd.setItemMeta(m6);
          
          // The suffix is fetched once before the loop, so every hoe gets the same second lore
          // line.
          String ew = hoeSuffix();
          List<RangedWeaponSpec> spc = hoeSpecs();
          // An empty spec list yields a menu holding only the barrier, pane and door; each spec
          // adds one hoe whose durability is copied from the spec's own item.
          for (RangedWeaponSpec spec : spc) {
            ItemStack rw = new ItemBuilder(Material.DIAMOND_HOE)
            .setDurability(spec.getItem().getDurability())
                    .addLore(hoeLoreHeader())
                    .addLore(hoeLorePrefix() + ew)
                    .hideFlags()
                    .build();
            ItemMeta m2 = rw.getItemMeta();
            // Unlike the other items, the hoe name gets no gold prefix here; its text is the
            // fetched prefix followed by the formatted spec name.
            m2.setDisplayName(hoeNamePrefix() + formatHoe(spec.getName()));
            rw.setItemMeta(m2);
            // addItem fills the first free slots in order, so hoes come first and the three fixed
            // items follow them; with 27 slots, 24 specs leave exactly enough room for those
            // three.
            it.addItem(rw);
          } 
          it.addItem(bo, re, wd);
          player.openInventory(it);
            return;
        } 
        e.setCancelled(true);
      } 
    } 
  }

  // Lazily links each dynamic call site once and caches the result (or the linkage error) per slot.
  private static final class CallSiteCache
  {
      /**
       * One cell per helper, indexed 0 to 17; a null cell means that slot has not been linked yet.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(18);
      /**
       * The callers in this class store either a value with a null error or a null value with the
       * error.
       */
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error)
      {
          this.value = value;
          this.error = error;
      }

      /**
       * compareAndSet lets only the first writer win; if two threads link slot 0 at once, both
       * build an entry but both return the single stored one, so every caller sees the same target
       * or the same error.
       */
      static CallSiteCache keep(int idx, Object value, LinkageError error)
      {
          cells.compareAndSet(idx, null, new CallSiteCache(value, error));
          return cells.get(idx);
      }

      /**
       * A cached link error is thrown again on every call, so a failed slot never retries linking.
       */
      Object get()
      {
          if (error != null)
              throw error;

          return value;
      }

      /**
       * args holds the lookup, the name, the requested MethodType and any extra operands, in that
       * order, matching the bootstrap's parameter list.
       */
      static Object site(MethodHandle boot, Object... args)
      {
          try
          {
              Object res = boot.invokeWithArguments(args);

              if (!(res instanceof CallSite))
                  throw new ClassCastException();
              // Requiring the target type to equal the requested type lets callers use invokeExact
              // without a type mismatch.
              if (!((CallSite) res).getTarget().type().equals(args[2]))
                  throw new WrongMethodTypeException();

              return res;
          }
          catch (Error x)
          {
              // Errors pass through unchanged; the ClassCastException and WrongMethodTypeException
              // thrown above are not Errors, so they end up wrapped in BootstrapMethodError below.
              throw x;
          }
          catch (Throwable x)
          {
              throw new BootstrapMethodError(x);
          }
      }

      /**
       * Requires a bootstrap taking at least two parameters with a Lookup first, then converts its
       * result to the class in args[2] through an identity handle, whose invoke performs the cast
       * or unboxing.
       */
      static Object constant(MethodHandle boot, Object... args)
      {
          try
          {
              if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                  throw new BootstrapMethodError();

              Object
                  value = boot.invokeWithArguments(args);
              Class
                  type = (Class) args[2];

              return MethodHandles.identity(type).invoke(value);
          }
          catch (Error x)
          {
              throw x;
          }
          catch (Throwable x)
          {
              throw new BootstrapMethodError(x);
          }
      }

      /**
       * Maps a reflective lookup failure to the matching linkage error: a LinkageError cause is
       * returned as is, and the other cases get a new error whose cause is the original cause, or
       * the exception itself when it has none.
       */
      static LinkageError failure(ReflectiveOperationException e)
      {
          if (e.getCause() instanceof LinkageError)
              return (LinkageError) e.getCause();

          // IncompatibleClassChangeError is the fallback for reflective exceptions not matched by
          // the three checks below.
          LinkageError link = new IncompatibleClassChangeError(e.getMessage());

          if (e instanceof IllegalAccessException)
              link = new IllegalAccessError(e.getMessage());
          if (e instanceof NoSuchMethodException)
              link = new NoSuchMethodError(e.getMessage());
          if (e instanceof NoSuchFieldException)
              link = new NoSuchFieldError(e.getMessage());

          link.initCause(e.getCause() != null ? e.getCause() : e);

          return link;
      }

      /**
       * The unchecked cast to T is erased, so any throwable, checked or not, leaves unwrapped; the
       * RuntimeException return type only lets callers write throw pass(x), and the method never
       * returns.
       */
      static <T extends Throwable> RuntimeException pass(Throwable x) throws T
      {
          throw (T) x;
      }
  }

  /**
   * Slot 0; links through the string bootstrap under the name get with type ()String and the long
   * operand b.
   */
  private static String menuTitle()
  {
      long b = 128L ;
      CallSiteCache site = CallSiteCache.cells.get(0);

      if (site == null) try
      {
          // site() throws only Errors; LinkageErrors, including its BootstrapMethodError wrapper,
          // are cached below, while any other Error propagates and leaves the slot empty for a
          // retry.
          site = CallSiteCache.keep(0, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), b), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(0, null, e);
      }


      try
      {
          // The String cast fixes the call's symbolic type as ()String, which invokeExact needs to
          // match the target checked during linking.
          return (String) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * Slot 1 caches the Dispatcher bootstrap handle itself, so every string helper reuses one
   * lookup.
   */
  private static MethodHandle stringBootstrap()
  {
      CallSiteCache site = CallSiteCache.cells.get(1);

      if (site == null) try
      {
          site = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(Dispatcher.class, "bootstrap", stringBootstrapType()), null);
      }
      catch (ReflectiveOperationException e)
      {
          // Reflective failures are cached as converted linkage errors, so later calls throw
          // NoSuchMethodError and similar rather than checked exceptions.
          site = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(1, null, e);
      }

      return (MethodHandle) site.get();
  }

  private static MethodType stringBootstrapType()
  {
      // Lookup, name, type and one long operand, which is the argument shape the string helpers
      // pass to site().
      return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, long.class });
  }

  private static MethodType noArgStringType()
  {
      return MethodType.methodType(String.class, new Class[] {});
  }

  /**
   * Slot 2; its result is compared against the clicked item's name after a gold prefix is added.
   */
  private static String openItemName()
  {
      CallSiteCache site = CallSiteCache.cells.get(2);

      long b = 4294967306L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(2, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), b), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(2, null, e);
      }

      try
      {
          return (String) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * Slot 3; links through the call bootstrap with name call, the operand b and the int 1, then
   * forwards all three arguments unchanged.
   */
  private static Inventory createInventory(InventoryHolder holder, int size, String text)
  {
      CallSiteCache site = CallSiteCache.cells.get(3);

      long b = 0L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(3, CallSiteCache.site(callBootstrap(), MethodHandles.lookup(), "call", createInventoryType(), b, 1), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(3, null, e);
      }


      try
      {
          return (Inventory) ((CallSite) site.get()).getTarget().invokeExact(holder, size, text);
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * Slot 4 caches the CallDispatcher bootstrap handle, shared by the four call-based helpers in
   * slots 3, 12, 13 and 16.
   */
  private static MethodHandle callBootstrap()
  {
      CallSiteCache site = CallSiteCache.cells.get(4);

      if (site == null) try
      {
          site = CallSiteCache.keep(4, MethodHandles.lookup().findStatic(CallDispatcher.class, "bootstrap", callBootstrapType()), null);
      }
      catch (ReflectiveOperationException e)
      {
          site = CallSiteCache.keep(4, null, CallSiteCache.failure(e));
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(4, null, e);
      }

      return (MethodHandle) site.get();
  }

  private static MethodType callBootstrapType()
  {
      // Same shape as the string bootstrap plus a trailing int, matching the extra 1 passed by
      // each call-based helper.
      return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, long.class, int.class });
  }

  /**
   * Must stay identical to the argument and return types used by invokeExact in createInventory.
   */
  private static MethodType createInventoryType()
  {
      return MethodType.methodType(Inventory.class, new Class[] { InventoryHolder.class, int.class, String.class });
  }

  /**
   * Slot 5; provides the title of the 27-slot menu.
   */
  private static String headerTitle()
  {
      CallSiteCache site = CallSiteCache.cells.get(5);

      long b = 4294967297L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(5, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), b), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(5, null, e);
      }

      try
      {
          return (String) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * The operand 28 also appears in slots 7 to 10 and 15; each slot still links its own call site.
   */
  private static String barrierLore()
  {
      CallSiteCache site = CallSiteCache.cells.get(6);

      long b = 28L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(6, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), b), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(6, null, e);
      }

      try
      {
          return (String) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * Slot 7; gives the barrier's display name, which the click handler puts after a gold prefix.
   */
  private static String barrierName()
  {
      CallSiteCache site = CallSiteCache.cells.get(7);

      long b = 28L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(7, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), b), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(7, null, e);
      }

      try
      {
          return (String) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * Slot 8; supplies the single lore line of the glass pane.
   */
  private static String paneLore()
  {
      CallSiteCache site = CallSiteCache.cells.get(8);

      long b = 28L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(8, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), b), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(8, null, e);
      }

      try
      {
          return (String) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * Slot 9; supplies the pane's display name.
   */
  private static String paneName()
  {
      CallSiteCache site = CallSiteCache.cells.get(9);

      long b = 28L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(9, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), b), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(9, null, e);
      }

      try
      {
          return (String) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * Slot 10; supplies the door's lore line.
   */
  private static String doorLore()
  {
      CallSiteCache site = CallSiteCache.cells.get(10);

      long b = 28L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(10, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), b), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(10, null, e);
      }

      try
      {
          return (String) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * Slot 11; supplies the door's display name.
   */
  private static String doorName()
  {
      CallSiteCache site = CallSiteCache.cells.get(11);

      long b = 4294967298L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(11, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), b), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(11, null, e);
      }

      try
      {
          return (String) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * Slot 12; a call-based site with no arguments returning a String.
   */
  private static String hoeSuffix()
  {
      CallSiteCache site = CallSiteCache.cells.get(12);

      long b = 1L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(12, CallSiteCache.site(callBootstrap(), MethodHandles.lookup(), "call", noArgStringType(), b, 1), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(12, null, e);
      }


      try
      {
          return (String) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * Slot 13; the raw List is assigned to List<RangedWeaponSpec> by the caller without a check, so
   * its elements must be RangedWeaponSpec or the loop fails with ClassCastException.
   */
  private static List hoeSpecs()
  {
      CallSiteCache site = CallSiteCache.cells.get(13);

      long b = 2L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(13, CallSiteCache.site(callBootstrap(), MethodHandles.lookup(), "call", listType(), b, 1), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(13, null, e);
      }


      try
      {
          return (List) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  private static MethodType listType()
  {
      return MethodType.methodType(List.class, new Class[] {});
  }

  /**
   * Slot 14; the caller appends the shared suffix to this text to form the second hoe lore line.
   */
  private static String hoeLorePrefix()
  {
      CallSiteCache site = CallSiteCache.cells.get(14);

      long b = 70L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(14, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), b), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(14, null, e);
      }

      try
      {
          return (String) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * Slot 15; supplies the first lore line of every hoe.
   */
  private static String hoeLoreHeader()
  {
      CallSiteCache site = CallSiteCache.cells.get(15);

      long b = 28L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(15, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), b), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(15, null, e);
      }

      try
      {
          return (String) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * Slot 16; the only helper here that forwards a string argument, in this case each spec's name.
   */
  private static String formatHoe(String string)
  {
      CallSiteCache site = CallSiteCache.cells.get(16);

      long b = 3L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(16, CallSiteCache.site(callBootstrap(), MethodHandles.lookup(), "call", stringArgType(), b, 1), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(16, null, e);
      }


      try
      {
          return (String) ((CallSite) site.get()).getTarget().invokeExact(string);
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }

  /**
   * Must match the (String)String call in formatHoe exactly for invokeExact to succeed.
   */
  private static MethodType stringArgType()
  {
      return MethodType.methodType(String.class, new Class[] { String.class });
  }

  /**
   * Slot 17; supplies the text placed before each formatted spec name in the hoe's display name.
   */
  private static String hoeNamePrefix()
  {
      CallSiteCache site = CallSiteCache.cells.get(17);

      long b = 71L ;

      if (site == null) try
      {
          site = CallSiteCache.keep(17, CallSiteCache.site(stringBootstrap(), MethodHandles.lookup(), "get", noArgStringType(), b), null);
      }
      catch (LinkageError e)
      {
          site = CallSiteCache.keep(17, null, e);
      }

      try
      {
          return (String) ((CallSite) site.get()).getTarget().invokeExact();
      }
      catch (Throwable x)
      {
          throw CallSiteCache.pass(x);
      }
  }
}

/*
 * Links call sites to static String-producing methods held in three decoder classes, chosen by one
 * packed 64-bit key. bootstrap takes the arguments a JVM bootstrap method receives and splits the
 * key into a group (high 32 bits) and a slot (low 32 bits). resolve builds the group's handle
 * table on its first use and wraps the chosen handle in a ConstantCallSite. text runs the same
 * linking outside a call site and invokes the result at once. The shared state is handleCache: one
 * table per group, built with the MethodType of the first request for that group and then reused.
 */
package app.strings;

import java.lang.invoke.CallSite;
import java.lang.invoke.ConstantCallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.util.NoSuchElementException;

public class Dispatcher {

   /**
    * Holds three entries, indexed by group 0, 1 and 2, which are the groups resolve knows how to
    * build. Each entry starts null and is replaced by that group's MethodHandle table the first
    * time the group is resolved. Only resolve writes here, and nothing resets an entry, so bound
    * handles stay for the life of the class. The field is typed Object[], so readers must cast
    * each entry back to Object[].
    */
   private static Object[] handleCache = new Object[3][];

   /**
    * The name argument is not read; the target depends only on cacheSite, and on type the first
    * time a group is built. lookup decides which decoder methods findStatic may reach. Any
    * IllegalAccessException or NoSuchMethodException raised while binding a group's table goes
    * straight back to the caller.
    */
   public static CallSite bootstrap(Lookup lookup, String name, MethodType type, long cacheSite)
      throws IllegalAccessException, NoSuchMethodException {
      // Masking keeps bits 32 to 63, and the shift moves them down to form the group index. For
      // example, 0x0000000200000011L gives group 2 and handle 0x11 = 17, which resolve maps to
      // StringDecoder method LI. Only 0, 1 and 2 name a group. A key whose top bit is set yields a
      // negative int here, and any group outside 0 to 2 fails with an exception in resolve.
      final int group = (int) ((cacheSite & 0xFFFFFFFF00000000L) >> 32);
      // The low 32 bits are the slot inside the group's table. Values above 0x7FFFFFFF turn
      // negative after the cast, so valid keys keep this word within the table length of their
      // group.
      final int handle = (int) (cacheSite & 0x00000000FFFFFFFFL);
      // Returned unchanged; the call site's target is fixed at creation, so linking happens once
      // per site.
      CallSite callSite = resolve(lookup, type, group, handle);
      return callSite;
   }

   /**
    * Links the slot the way a "get" site does and returns its text, for code that has no site
    * helper of its own.
    */
   public static String text(long cacheSite) {
      // invokeExact is declared to throw Throwable, so the whole link-and-call runs inside one try
      // that catches everything.
      try {
         // MethodHandles.lookup() called here yields a lookup for Dispatcher itself, so decoder
         // access is checked from this class. The type is fixed to no arguments returning String.
         // If text is the first caller for a group, that group's table is bound with this type.
         // invokeExact needs the call's symbolic type to match the handle exactly. The cast to
         // String with an empty argument list produces ()String. Casting to Object instead would
         // make the call throw WrongMethodTypeException. Each call builds a new ConstantCallSite
         // and invokes the decoder again; no String is kept.
         return (String) bootstrap(java.lang.invoke.MethodHandles.lookup(), "get", MethodType.methodType(String.class), cacheSite)
               .getTarget().invokeExact();
      } catch (Throwable thrown) {
         // Wraps every failure as the cause of an IllegalStateException, so callers need no
         // checked-exception handling. This covers the checked lookup exceptions, a bad group or
         // slot, and anything the decoder method throws, including Errors.
         throw new IllegalStateException(thrown);
      }
   }

   /**
    * Gets the group's table, building it on first use, then wraps the handle at the slot. The
    * table is bound with the type passed on the first request for the group, and later requests
    * reuse those handles whatever type they pass. So every call site linked through one group must
    * expect the same type the table was built with.
    */
   private static CallSite resolve(Lookup lookup, MethodType type, int group, int handle)
      throws IllegalAccessException, NoSuchMethodException {
      // The cast restores the per-group array from the Object[]-typed cache.
      Object[] holder = (Object[]) handleCache[group];
      // A null entry means the group has not been built yet, so each group normally binds once.
      // There is no locking: two threads that reach this check together each build a table and
      // store it, and the later store replaces the earlier one.
      if(holder == null) {
         // Each group is bound to exactly one decoder class. Group 0 uses StringDecoder2 through
         // bindFirst, group 1 uses StringDecoder3 through bindSecond, and group 2 uses
         // StringDecoder through bindThird.
         switch(group) {
         case 0:
            // The chained assignment publishes the new array in the cache and keeps a local
            // reference for binding and for the slot read below. The length 130 sets the highest
            // usable slot for group 0.
            handleCache[0] = holder = new Object[130];
            bindFirst(holder, lookup, type);
            break;
         case 1:
            // Group 1 gets a 131-entry table, the largest of the three, because bindSecond binds
            // one name further in the sequence than bindFirst.
            handleCache[1] = holder = new Object[131];
            bindSecond(holder, lookup, type);
            break;
         case 2:
            // Group 2 gets a 95-entry table, since bindThird stops within the three-letter names.
            handleCache[2] = holder = new Object[95];
            bindThird(holder, lookup, type);
            break;
         default:
            throw new NoSuchElementException();
         }
      }
      // The slot must lie within the table length, or the array read throws
      // ArrayIndexOutOfBoundsException. The cast assumes every stored entry is a MethodHandle, and
      // only the bind methods store into these arrays.
      MethodHandle mh = (MethodHandle) holder[handle];
      // A ConstantCallSite's target cannot change, so a linked site keeps this handle. Each call
      // makes a new site object, but sites that resolve the same slot share the cached handle.
      return new ConstantCallSite(mh);
   }

   /**
    * Initializes method handles for the given {@link MethodType}.
    */
   private static void bindFirst(Object[] holder, Lookup lookup, MethodType type)
      throws IllegalAccessException, NoSuchMethodException {
      // mh is reused for every lookup, and each handle is stored right after it is found. So the
      // content of slot n depends only on the name used for slot n. findStatic must match both the
      // name and the exact type. If a name is missing, or has another signature, it throws
      // NoSuchMethodException and binding stops at that point.
      MethodHandle mh;
      // Names run over the letters i, l, I, L and 1 in that order. One-letter names take slots 0
      // to 4. Two-letter names take 5 to 24, three-letter names take 25 to 124, and four-letter
      // names start at 125. After the first position, which never holds i, the first letter ranks
      // l, I, L, 1 as 0 to 3 and the later letters rank i, l, I, L, 1 as 0 to 4. A name whose
      // first letter is 1 is no Java identifier, so it is bound as _1 followed by the rest.
      mh = lookup.findStatic(StringDecoder2.class, "i", type);
      holder[0] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "l", type);
      holder[1] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "I", type);
      holder[2] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "L", type);
      holder[3] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1", type);
      holder[4] = mh;
      // Two-letter slots follow 5 + 5 × first-rank + later-rank. li is 5 + 0 + 0 = 5, the first
      // two-letter slot.
      mh = lookup.findStatic(StringDecoder2.class, "li", type);
      holder[5] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "ll", type);
      holder[6] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lI", type);
      holder[7] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lL", type);
      holder[8] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "l1", type);
      holder[9] = mh;
      // Ii is 5 + 5 × 1 + 0 = 10; each change of first letter moves five slots on.
      mh = lookup.findStatic(StringDecoder2.class, "Ii", type);
      holder[10] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "Il", type);
      holder[11] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "II", type);
      holder[12] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "IL", type);
      holder[13] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "I1", type);
      holder[14] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "Li", type);
      holder[15] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "Ll", type);
      holder[16] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LI", type);
      holder[17] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LL", type);
      holder[18] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "L1", type);
      holder[19] = mh;
      // Names starting with 1 use first-rank 3: _1i is 5 + 15 + 0 = 20, and _11 ends the
      // two-letter run at 24.
      mh = lookup.findStatic(StringDecoder2.class, "_1i", type);
      holder[20] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1l", type);
      holder[21] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1I", type);
      holder[22] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1L", type);
      holder[23] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_11", type);
      holder[24] = mh;
      // Three-letter slots follow 25 + 25 × first-rank + 5 × second-rank + third-rank; lii is 25 +
      // 0 + 0 + 0 = 25.
      mh = lookup.findStatic(StringDecoder2.class, "lii", type);
      holder[25] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lil", type);
      holder[26] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "liI", type);
      holder[27] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "liL", type);
      holder[28] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "li1", type);
      holder[29] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lli", type);
      holder[30] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lll", type);
      holder[31] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "llI", type);
      holder[32] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "llL", type);
      holder[33] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "ll1", type);
      holder[34] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lIi", type);
      holder[35] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lIl", type);
      holder[36] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lII", type);
      holder[37] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lIL", type);
      holder[38] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lI1", type);
      holder[39] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lLi", type);
      holder[40] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lLl", type);
      holder[41] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lLI", type);
      holder[42] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lLL", type);
      holder[43] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "lL1", type);
      holder[44] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "l1i", type);
      holder[45] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "l1l", type);
      holder[46] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "l1I", type);
      holder[47] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "l1L", type);
      holder[48] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "l11", type);
      holder[49] = mh;
      // Iii is 25 + 25 × 1 = 50; each first letter covers a block of 25 slots.
      mh = lookup.findStatic(StringDecoder2.class, "Iii", type);
      holder[50] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "Iil", type);
      holder[51] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "IiI", type);
      holder[52] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "IiL", type);
      holder[53] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "Ii1", type);
      holder[54] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "Ili", type);
      holder[55] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "Ill", type);
      holder[56] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "IlI", type);
      holder[57] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "IlL", type);
      holder[58] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "Il1", type);
      holder[59] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "IIi", type);
      holder[60] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "IIl", type);
      holder[61] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "III", type);
      holder[62] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "IIL", type);
      holder[63] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "II1", type);
      holder[64] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "ILi", type);
      holder[65] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "ILl", type);
      holder[66] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "ILI", type);
      holder[67] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "ILL", type);
      holder[68] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "IL1", type);
      holder[69] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "I1i", type);
      holder[70] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "I1l", type);
      holder[71] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "I1I", type);
      holder[72] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "I1L", type);
      holder[73] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "I11", type);
      holder[74] = mh;
      // Lii is 25 + 25 × 2 = 75, the start of the block for first letter L.
      mh = lookup.findStatic(StringDecoder2.class, "Lii", type);
      holder[75] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "Lil", type);
      holder[76] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LiI", type);
      holder[77] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LiL", type);
      holder[78] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "Li1", type);
      holder[79] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "Lli", type);
      holder[80] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "Lll", type);
      holder[81] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LlI", type);
      holder[82] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LlL", type);
      holder[83] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "Ll1", type);
      holder[84] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LIi", type);
      holder[85] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LIl", type);
      holder[86] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LII", type);
      holder[87] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LIL", type);
      holder[88] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LI1", type);
      holder[89] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LLi", type);
      holder[90] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LLl", type);
      holder[91] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LLI", type);
      holder[92] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LLL", type);
      holder[93] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "LL1", type);
      holder[94] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "L1i", type);
      holder[95] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "L1l", type);
      holder[96] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "L1I", type);
      holder[97] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "L1L", type);
      holder[98] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "L11", type);
      holder[99] = mh;
      // _1ii is 25 + 25 × 3 = 100; the _1 block runs from 100 to 124.
      mh = lookup.findStatic(StringDecoder2.class, "_1ii", type);
      holder[100] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1il", type);
      holder[101] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1iI", type);
      holder[102] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1iL", type);
      holder[103] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1i1", type);
      holder[104] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1li", type);
      holder[105] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1ll", type);
      holder[106] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1lI", type);
      holder[107] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1lL", type);
      holder[108] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1l1", type);
      holder[109] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1Ii", type);
      holder[110] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1Il", type);
      holder[111] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1II", type);
      holder[112] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1IL", type);
      holder[113] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1I1", type);
      holder[114] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1Li", type);
      holder[115] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1Ll", type);
      holder[116] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1LI", type);
      holder[117] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1LL", type);
      holder[118] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_1L1", type);
      holder[119] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_11i", type);
      holder[120] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_11l", type);
      holder[121] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_11I", type);
      holder[122] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_11L", type);
      holder[123] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "_111", type);
      holder[124] = mh;
      // Four-letter slots follow 125 + 125 × first-rank + 25 × second-rank + 5 × third-rank +
      // fourth-rank; liii is 125.
      mh = lookup.findStatic(StringDecoder2.class, "liii", type);
      holder[125] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "liil", type);
      holder[126] = mh;
      mh = lookup.findStatic(StringDecoder2.class, "liiI", type);
      holder[127] = mh;
      // liiL is 125 + 0 + 0 + 0 + 3 = 128, the last slot bound for group 0.
      mh = lookup.findStatic(StringDecoder2.class, "liiL", type);
      holder[128] = mh;
   }

   /**
    * Initializes method handles for the given {@link MethodType}.
    */
   private static void bindSecond(Object[] holder, Lookup lookup, MethodType type)
      throws IllegalAccessException, NoSuchMethodException {
      // Uses the same name order and slot numbering as bindFirst, but against StringDecoder3. So
      // slot n names the same method in both groups while resolving to a different class.
      MethodHandle mh;
      // Every lookup here uses the type resolve received for the group's first request, so all
      // methods bound below must share that signature.
      mh = lookup.findStatic(StringDecoder3.class, "i", type);
      holder[0] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "l", type);
      holder[1] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "I", type);
      holder[2] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "L", type);
      holder[3] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1", type);
      holder[4] = mh;
      // li at slot 5 starts the two-letter names, as in group 0.
      mh = lookup.findStatic(StringDecoder3.class, "li", type);
      holder[5] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "ll", type);
      holder[6] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lI", type);
      holder[7] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lL", type);
      holder[8] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "l1", type);
      holder[9] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Ii", type);
      holder[10] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Il", type);
      holder[11] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "II", type);
      holder[12] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "IL", type);
      holder[13] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "I1", type);
      holder[14] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Li", type);
      holder[15] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Ll", type);
      holder[16] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LI", type);
      holder[17] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LL", type);
      holder[18] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "L1", type);
      holder[19] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1i", type);
      holder[20] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1l", type);
      holder[21] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1I", type);
      holder[22] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1L", type);
      holder[23] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_11", type);
      holder[24] = mh;
      // lii at slot 25 starts the three-letter names.
      mh = lookup.findStatic(StringDecoder3.class, "lii", type);
      holder[25] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lil", type);
      holder[26] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "liI", type);
      holder[27] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "liL", type);
      holder[28] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "li1", type);
      holder[29] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lli", type);
      holder[30] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lll", type);
      holder[31] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "llI", type);
      holder[32] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "llL", type);
      holder[33] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "ll1", type);
      holder[34] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lIi", type);
      holder[35] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lIl", type);
      holder[36] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lII", type);
      holder[37] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lIL", type);
      holder[38] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lI1", type);
      holder[39] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lLi", type);
      holder[40] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lLl", type);
      holder[41] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lLI", type);
      holder[42] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lLL", type);
      holder[43] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "lL1", type);
      holder[44] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "l1i", type);
      holder[45] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "l1l", type);
      holder[46] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "l1I", type);
      holder[47] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "l1L", type);
      holder[48] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "l11", type);
      holder[49] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Iii", type);
      holder[50] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Iil", type);
      holder[51] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "IiI", type);
      holder[52] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "IiL", type);
      holder[53] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Ii1", type);
      holder[54] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Ili", type);
      holder[55] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Ill", type);
      holder[56] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "IlI", type);
      holder[57] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "IlL", type);
      holder[58] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Il1", type);
      holder[59] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "IIi", type);
      holder[60] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "IIl", type);
      holder[61] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "III", type);
      holder[62] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "IIL", type);
      holder[63] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "II1", type);
      holder[64] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "ILi", type);
      holder[65] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "ILl", type);
      holder[66] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "ILI", type);
      holder[67] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "ILL", type);
      holder[68] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "IL1", type);
      holder[69] = mh;
      // I1i is 25 + 25 × 1 + 5 × 4 + 0 = 70, with 1 ranking 4 in a later position.
      mh = lookup.findStatic(StringDecoder3.class, "I1i", type);
      holder[70] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "I1l", type);
      holder[71] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "I1I", type);
      holder[72] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "I1L", type);
      holder[73] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "I11", type);
      holder[74] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Lii", type);
      holder[75] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Lil", type);
      holder[76] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LiI", type);
      holder[77] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LiL", type);
      holder[78] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Li1", type);
      holder[79] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Lli", type);
      holder[80] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Lll", type);
      holder[81] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LlI", type);
      holder[82] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LlL", type);
      holder[83] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "Ll1", type);
      holder[84] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LIi", type);
      holder[85] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LIl", type);
      holder[86] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LII", type);
      holder[87] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LIL", type);
      holder[88] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LI1", type);
      holder[89] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LLi", type);
      holder[90] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LLl", type);
      holder[91] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LLI", type);
      holder[92] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LLL", type);
      holder[93] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "LL1", type);
      holder[94] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "L1i", type);
      holder[95] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "L1l", type);
      holder[96] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "L1I", type);
      holder[97] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "L1L", type);
      holder[98] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "L11", type);
      holder[99] = mh;
      // _1ii is 25 + 25 × 3 = 100, the start of the three-letter names beginning with 1.
      mh = lookup.findStatic(StringDecoder3.class, "_1ii", type);
      holder[100] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1il", type);
      holder[101] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1iI", type);
      holder[102] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1iL", type);
      holder[103] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1i1", type);
      holder[104] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1li", type);
      holder[105] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1ll", type);
      holder[106] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1lI", type);
      holder[107] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1lL", type);
      holder[108] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1l1", type);
      holder[109] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1Ii", type);
      holder[110] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1Il", type);
      holder[111] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1II", type);
      holder[112] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1IL", type);
      holder[113] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1I1", type);
      holder[114] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1Li", type);
      holder[115] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1Ll", type);
      holder[116] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1LI", type);
      holder[117] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1LL", type);
      holder[118] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_1L1", type);
      holder[119] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_11i", type);
      holder[120] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_11l", type);
      holder[121] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_11I", type);
      holder[122] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_11L", type);
      holder[123] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "_111", type);
      holder[124] = mh;
      // liii at slot 125 starts the four-letter names.
      mh = lookup.findStatic(StringDecoder3.class, "liii", type);
      holder[125] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "liil", type);
      holder[126] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "liiI", type);
      holder[127] = mh;
      mh = lookup.findStatic(StringDecoder3.class, "liiL", type);
      holder[128] = mh;
      // lii1 is 125 + 0 + 0 + 0 + 4 = 129, one past where bindFirst stops. That is why this
      // group's table is one entry longer.
      mh = lookup.findStatic(StringDecoder3.class, "lii1", type);
      holder[129] = mh;
   }

   /**
    * Initializes method handles for the given {@link MethodType}.
    */
   private static void bindThird(Object[] holder, Lookup lookup, MethodType type)
      throws IllegalAccessException, NoSuchMethodException {
      // Binds against StringDecoder with the same name-to-slot numbering as the other two groups,
      // but covers only one-, two- and some three-letter names.
      MethodHandle mh;
      // As in the other groups, the type comes from the first resolve of group 2 and is applied to
      // every lookup below.
      mh = lookup.findStatic(StringDecoder.class, "i", type);
      holder[0] = mh;
      mh = lookup.findStatic(StringDecoder.class, "l", type);
      holder[1] = mh;
      mh = lookup.findStatic(StringDecoder.class, "I", type);
      holder[2] = mh;
      mh = lookup.findStatic(StringDecoder.class, "L", type);
      holder[3] = mh;
      mh = lookup.findStatic(StringDecoder.class, "_1", type);
      holder[4] = mh;
      mh = lookup.findStatic(StringDecoder.class, "li", type);
      holder[5] = mh;
      mh = lookup.findStatic(StringDecoder.class, "ll", type);
      holder[6] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lI", type);
      holder[7] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lL", type);
      holder[8] = mh;
      mh = lookup.findStatic(StringDecoder.class, "l1", type);
      holder[9] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Ii", type);
      holder[10] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Il", type);
      holder[11] = mh;
      mh = lookup.findStatic(StringDecoder.class, "II", type);
      holder[12] = mh;
      mh = lookup.findStatic(StringDecoder.class, "IL", type);
      holder[13] = mh;
      mh = lookup.findStatic(StringDecoder.class, "I1", type);
      holder[14] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Li", type);
      holder[15] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Ll", type);
      holder[16] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LI", type);
      holder[17] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LL", type);
      holder[18] = mh;
      mh = lookup.findStatic(StringDecoder.class, "L1", type);
      holder[19] = mh;
      mh = lookup.findStatic(StringDecoder.class, "_1i", type);
      holder[20] = mh;
      mh = lookup.findStatic(StringDecoder.class, "_1l", type);
      holder[21] = mh;
      mh = lookup.findStatic(StringDecoder.class, "_1I", type);
      holder[22] = mh;
      mh = lookup.findStatic(StringDecoder.class, "_1L", type);
      holder[23] = mh;
      mh = lookup.findStatic(StringDecoder.class, "_11", type);
      holder[24] = mh;
      // lii at slot 25 starts the three-letter names for this class.
      mh = lookup.findStatic(StringDecoder.class, "lii", type);
      holder[25] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lil", type);
      holder[26] = mh;
      mh = lookup.findStatic(StringDecoder.class, "liI", type);
      holder[27] = mh;
      mh = lookup.findStatic(StringDecoder.class, "liL", type);
      holder[28] = mh;
      mh = lookup.findStatic(StringDecoder.class, "li1", type);
      holder[29] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lli", type);
      holder[30] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lll", type);
      holder[31] = mh;
      mh = lookup.findStatic(StringDecoder.class, "llI", type);
      holder[32] = mh;
      mh = lookup.findStatic(StringDecoder.class, "llL", type);
      holder[33] = mh;
      mh = lookup.findStatic(StringDecoder.class, "ll1", type);
      holder[34] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lIi", type);
      holder[35] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lIl", type);
      holder[36] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lII", type);
      holder[37] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lIL", type);
      holder[38] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lI1", type);
      holder[39] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lLi", type);
      holder[40] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lLl", type);
      holder[41] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lLI", type);
      holder[42] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lLL", type);
      holder[43] = mh;
      mh = lookup.findStatic(StringDecoder.class, "lL1", type);
      holder[44] = mh;
      mh = lookup.findStatic(StringDecoder.class, "l1i", type);
      holder[45] = mh;
      mh = lookup.findStatic(StringDecoder.class, "l1l", type);
      holder[46] = mh;
      mh = lookup.findStatic(StringDecoder.class, "l1I", type);
      holder[47] = mh;
      mh = lookup.findStatic(StringDecoder.class, "l1L", type);
      holder[48] = mh;
      mh = lookup.findStatic(StringDecoder.class, "l11", type);
      holder[49] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Iii", type);
      holder[50] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Iil", type);
      holder[51] = mh;
      mh = lookup.findStatic(StringDecoder.class, "IiI", type);
      holder[52] = mh;
      mh = lookup.findStatic(StringDecoder.class, "IiL", type);
      holder[53] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Ii1", type);
      holder[54] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Ili", type);
      holder[55] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Ill", type);
      holder[56] = mh;
      mh = lookup.findStatic(StringDecoder.class, "IlI", type);
      holder[57] = mh;
      mh = lookup.findStatic(StringDecoder.class, "IlL", type);
      holder[58] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Il1", type);
      holder[59] = mh;
      mh = lookup.findStatic(StringDecoder.class, "IIi", type);
      holder[60] = mh;
      mh = lookup.findStatic(StringDecoder.class, "IIl", type);
      holder[61] = mh;
      mh = lookup.findStatic(StringDecoder.class, "III", type);
      holder[62] = mh;
      mh = lookup.findStatic(StringDecoder.class, "IIL", type);
      holder[63] = mh;
      mh = lookup.findStatic(StringDecoder.class, "II1", type);
      holder[64] = mh;
      // ILi is 25 + 25 × 1 + 5 × 3 + 0 = 65.
      mh = lookup.findStatic(StringDecoder.class, "ILi", type);
      holder[65] = mh;
      mh = lookup.findStatic(StringDecoder.class, "ILl", type);
      holder[66] = mh;
      mh = lookup.findStatic(StringDecoder.class, "ILI", type);
      holder[67] = mh;
      mh = lookup.findStatic(StringDecoder.class, "ILL", type);
      holder[68] = mh;
      mh = lookup.findStatic(StringDecoder.class, "IL1", type);
      holder[69] = mh;
      mh = lookup.findStatic(StringDecoder.class, "I1i", type);
      holder[70] = mh;
      mh = lookup.findStatic(StringDecoder.class, "I1l", type);
      holder[71] = mh;
      mh = lookup.findStatic(StringDecoder.class, "I1I", type);
      holder[72] = mh;
      mh = lookup.findStatic(StringDecoder.class, "I1L", type);
      holder[73] = mh;
      mh = lookup.findStatic(StringDecoder.class, "I11", type);
      holder[74] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Lii", type);
      holder[75] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Lil", type);
      holder[76] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LiI", type);
      holder[77] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LiL", type);
      holder[78] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Li1", type);
      holder[79] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Lli", type);
      holder[80] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Lll", type);
      holder[81] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LlI", type);
      holder[82] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LlL", type);
      holder[83] = mh;
      mh = lookup.findStatic(StringDecoder.class, "Ll1", type);
      holder[84] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LIi", type);
      holder[85] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LIl", type);
      holder[86] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LII", type);
      holder[87] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LIL", type);
      holder[88] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LI1", type);
      holder[89] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LLi", type);
      holder[90] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LLl", type);
      holder[91] = mh;
      mh = lookup.findStatic(StringDecoder.class, "LLI", type);
      holder[92] = mh;
      // LLL is 25 + 25 × 2 + 5 × 3 + 3 = 93, the last slot bound for group 2.
      mh = lookup.findStatic(StringDecoder.class, "LLL", type);
      holder[93] = mh;
   }
}

/*
 * Answers each slot of string group 1 with a fixed text. There is one public static method per
 * slot, taking no arguments and returning the literal str1_<slot>_, for slots 0 to 129 in the
 * order the methods are declared. The method chosen, not any argument, selects the text, so a
 * caller bound to a method gets the same value on every call. Because each value is a string
 * literal, the JVM hands back the same interned String each time. No method reads or writes shared
 * state, so calls may come in any order.
 */
package app.strings;

/**
 * Stands in for the hidden text table of group 1, which the first commit does not hold. Each
 * method is the one that Dispatcher binds to a slot of the group, and returns the placeholder
 * token str1_<slot>_ in place of the hidden text. A leading digit 1 in a bound name is written
 * as _1, the same rule that Dispatcher's findStatic lines follow.
 */
public class StringDecoder3 {

   /**
    * Slot 0. The single-character names i, l, I, L and _1 cover slots 0 to 4, in that order, and
    * the same five characters in the same order make up every longer name below.
    */
   public static String i(){
      return "str1_0_";
   }

   /**
    * Slot 1. str1_1_ is the text MenuTest expects, after a gold colour code, as the title of the
    * submenu that each category button opens.
    */
   public static String l(){
      return "str1_1_";
   }

   public static String I(){
      return "str1_2_";
   }

   public static String L(){
      return "str1_3_";
   }

   /**
    * Slot 4 is _1 rather than 1 because a Java identifier cannot begin with a digit. Every later
    * name whose first character is 1 carries the same underscore, such as _1i at slot 20 and _1ii
    * at slot 100.
    */
   public static String _1(){
      return "str1_4_";
   }

   /**
    * First two-character name, slot 5. Within this block a change of the last character moves the
    * slot by one and a change of the first moves it by five: li 5, Ii 10, Li 15, _1i 20, up to _11
    * at 24.
    */
   public static String li(){
      return "str1_5_";
   }

   public static String ll(){
      return "str1_6_";
   }

   public static String lI(){
      return "str1_7_";
   }

   public static String lL(){
      return "str1_8_";
   }

   public static String l1(){
      return "str1_9_";
   }

   public static String Ii(){
      return "str1_10_";
   }

   public static String Il(){
      return "str1_11_";
   }

   public static String II(){
      return "str1_12_";
   }

   public static String IL(){
      return "str1_13_";
   }

   public static String I1(){
      return "str1_14_";
   }

   public static String Li(){
      return "str1_15_";
   }

   public static String Ll(){
      return "str1_16_";
   }

   public static String LI(){
      return "str1_17_";
   }

   public static String LL(){
      return "str1_18_";
   }

   public static String L1(){
      return "str1_19_";
   }

   /**
    * Slot 20 opens the run of two-character names that start with _1, ending at _11, slot 24, the
    * last two-character name.
    */
   public static String _1i(){
      return "str1_20_";
   }

   public static String _1l(){
      return "str1_21_";
   }

   public static String _1I(){
      return "str1_22_";
   }

   public static String _1L(){
      return "str1_23_";
   }

   public static String _11(){
      return "str1_24_";
   }

   /**
    * First three-character name, slot 25. Here the last character moves the slot by one, the
    * middle by five and the first by 25: lii 25, lli 30, Iii 50, Lii 75, _1ii 100, up to _111 at
    * 124.
    */
   public static String lii(){
      return "str1_25_";
   }

   public static String lil(){
      return "str1_26_";
   }

   public static String liI(){
      return "str1_27_";
   }

   public static String liL(){
      return "str1_28_";
   }

   public static String li1(){
      return "str1_29_";
   }

   public static String lli(){
      return "str1_30_";
   }

   public static String lll(){
      return "str1_31_";
   }

   public static String llI(){
      return "str1_32_";
   }

   public static String llL(){
      return "str1_33_";
   }

   public static String ll1(){
      return "str1_34_";
   }

   public static String lIi(){
      return "str1_35_";
   }

   public static String lIl(){
      return "str1_36_";
   }

   public static String lII(){
      return "str1_37_";
   }

   public static String lIL(){
      return "str1_38_";
   }

   public static String lI1(){
      return "str1_39_";
   }

   public static String lLi(){
      return "str1_40_";
   }

   public static String lLl(){
      return "str1_41_";
   }

   public static String lLI(){
      return "str1_42_";
   }

   public static String lLL(){
      return "str1_43_";
   }

   public static String lL1(){
      return "str1_44_";
   }

   public static String l1i(){
      return "str1_45_";
   }

   public static String l1l(){
      return "str1_46_";
   }

   public static String l1I(){
      return "str1_47_";
   }

   public static String l1L(){
      return "str1_48_";
   }

   public static String l11(){
      return "str1_49_";
   }

   public static String Iii(){
      return "str1_50_";
   }

   public static String Iil(){
      return "str1_51_";
   }

   public static String IiI(){
      return "str1_52_";
   }

   public static String IiL(){
      return "str1_53_";
   }

   public static String Ii1(){
      return "str1_54_";
   }

   public static String Ili(){
      return "str1_55_";
   }

   public static String Ill(){
      return "str1_56_";
   }

   public static String IlI(){
      return "str1_57_";
   }

   public static String IlL(){
      return "str1_58_";
   }

   public static String Il1(){
      return "str1_59_";
   }

   public static String IIi(){
      return "str1_60_";
   }

   public static String IIl(){
      return "str1_61_";
   }

   public static String III(){
      return "str1_62_";
   }

   public static String IIL(){
      return "str1_63_";
   }

   public static String II1(){
      return "str1_64_";
   }

   public static String ILi(){
      return "str1_65_";
   }

   public static String ILl(){
      return "str1_66_";
   }

   public static String ILI(){
      return "str1_67_";
   }

   public static String ILL(){
      return "str1_68_";
   }

   public static String IL1(){
      return "str1_69_";
   }

   public static String I1i(){
      return "str1_70_";
   }

   public static String I1l(){
      return "str1_71_";
   }

   public static String I1I(){
      return "str1_72_";
   }

   public static String I1L(){
      return "str1_73_";
   }

   public static String I11(){
      return "str1_74_";
   }

   public static String Lii(){
      return "str1_75_";
   }

   public static String Lil(){
      return "str1_76_";
   }

   public static String LiI(){
      return "str1_77_";
   }

   public static String LiL(){
      return "str1_78_";
   }

   public static String Li1(){
      return "str1_79_";
   }

   public static String Lli(){
      return "str1_80_";
   }

   public static String Lll(){
      return "str1_81_";
   }

   public static String LlI(){
      return "str1_82_";
   }

   public static String LlL(){
      return "str1_83_";
   }

   public static String Ll1(){
      return "str1_84_";
   }

   public static String LIi(){
      return "str1_85_";
   }

   public static String LIl(){
      return "str1_86_";
   }

   public static String LII(){
      return "str1_87_";
   }

   public static String LIL(){
      return "str1_88_";
   }

   public static String LI1(){
      return "str1_89_";
   }

   public static String LLi(){
      return "str1_90_";
   }

   public static String LLl(){
      return "str1_91_";
   }

   public static String LLI(){
      return "str1_92_";
   }

   /**
    * Slot 93. str1_93_ is the key the tests expect from DiamondHoeA and pass to the give command,
    * and HologramRegistry.formatName shows it as Str1_93_ in the item's display name.
    */
   public static String LLL(){
      return "str1_93_";
   }

   public static String LL1(){
      return "str1_94_";
   }

   public static String L1i(){
      return "str1_95_";
   }

   public static String L1l(){
      return "str1_96_";
   }

   public static String L1I(){
      return "str1_97_";
   }

   public static String L1L(){
      return "str1_98_";
   }

   public static String L11(){
      return "str1_99_";
   }

   /**
    * Slot 100. The leading _1 adds 100 to the slot of the two characters after it, so _1Ll is 100
    * + 16 = 116.
    */
   public static String _1ii(){
      return "str1_100_";
   }

   public static String _1il(){
      return "str1_101_";
   }

   public static String _1iI(){
      return "str1_102_";
   }

   public static String _1iL(){
      return "str1_103_";
   }

   public static String _1i1(){
      return "str1_104_";
   }

   public static String _1li(){
      return "str1_105_";
   }

   public static String _1ll(){
      return "str1_106_";
   }

   public static String _1lI(){
      return "str1_107_";
   }

   public static String _1lL(){
      return "str1_108_";
   }

   public static String _1l1(){
      return "str1_109_";
   }

   public static String _1Ii(){
      return "str1_110_";
   }

   public static String _1Il(){
      return "str1_111_";
   }

   public static String _1II(){
      return "str1_112_";
   }

   public static String _1IL(){
      return "str1_113_";
   }

   public static String _1I1(){
      return "str1_114_";
   }

   public static String _1Li(){
      return "str1_115_";
   }

   public static String _1Ll(){
      return "str1_116_";
   }

   public static String _1LI(){
      return "str1_117_";
   }

   public static String _1LL(){
      return "str1_118_";
   }

   public static String _1L1(){
      return "str1_119_";
   }

   public static String _11i(){
      return "str1_120_";
   }

   public static String _11l(){
      return "str1_121_";
   }

   public static String _11I(){
      return "str1_122_";
   }

   public static String _11L(){
      return "str1_123_";
   }

   /**
    * Slot 124, the last three-character name; the next slot needs a fourth character.
    */
   public static String _111(){
      return "str1_124_";
   }

   /**
    * First four-character name, slot 125. Only liii, liil, liiI, liiL and lii1 exist, so the table
    * ends at slot 129 and has no method for any higher slot.
    */
   public static String liii(){
      return "str1_125_";
   }

   public static String liil(){
      return "str1_126_";
   }

   public static String liiI(){
      return "str1_127_";
   }

   public static String liiL(){
      return "str1_128_";
   }

   public static String lii1(){
      return "str1_129_";
   }
}

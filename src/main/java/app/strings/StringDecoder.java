/*
 * Answers each slot from 0 to 93 with a fixed text built as "str2_" + slot + "_", one method per
 * slot, none reading input or keeping state. A method's name is its slot written in base five,
 * with i, l, I, L and 1 as the digits 0 to 4 and no leading i, just as a numeral has no leading
 * zero. So lI is 1×5 + 2 = 7 and returns "str2_7_". Adding a slot means writing its number in
 * these digits.
 */
package app.strings;

/**
 * Stands in for the hidden text table of group 2, which the first commit does not hold. Each
 * method is the one that Dispatcher binds to a slot of the group, and returns the placeholder
 * token str2_<slot>_ in place of the hidden text. A leading digit 1 in a bound name is written
 * as _1, the same rule that Dispatcher's findStatic lines follow.
 */
public class StringDecoder {

   /**
    * Slot 0 is the lone digit i, the zero of the naming.
    */
   public static String i(){
      return "str2_0_";
   }

   public static String l(){
      return "str2_1_";
   }

   public static String I(){
      return "str2_2_";
   }

   public static String L(){
      return "str2_3_";
   }

   /**
    * Slot 4, the largest one-digit name; the next slot needs two digits.
    */
   public static String _1(){
      return "str2_4_";
   }

   /**
    * Slot 5 = 1×5 + 0, the first two-digit name.
    */
   public static String li(){
      return "str2_5_";
   }

   public static String ll(){
      return "str2_6_";
   }

   public static String lI(){
      return "str2_7_";
   }

   public static String lL(){
      return "str2_8_";
   }

   public static String l1(){
      return "str2_9_";
   }

   public static String Ii(){
      return "str2_10_";
   }

   /**
    * Slot 11 = 2×5 + 1.
    */
   public static String Il(){
      return "str2_11_";
   }

   public static String II(){
      return "str2_12_";
   }

   public static String IL(){
      return "str2_13_";
   }

   public static String I1(){
      return "str2_14_";
   }

   /**
    * Slot 15 = 3×5 + 0.
    */
   public static String Li(){
      return "str2_15_";
   }

   public static String Ll(){
      return "str2_16_";
   }

   public static String LI(){
      return "str2_17_";
   }

   public static String LL(){
      return "str2_18_";
   }

   public static String L1(){
      return "str2_19_";
   }

   /**
    * Slot 20 = 4×5 + 0; the names led by 1 run from here to slot 24.
    */
   public static String _1i(){
      return "str2_20_";
   }

   public static String _1l(){
      return "str2_21_";
   }

   public static String _1I(){
      return "str2_22_";
   }

   public static String _1L(){
      return "str2_23_";
   }

   /**
    * Slot 24 = 4×5 + 4, the largest two-digit name.
    */
   public static String _11(){
      return "str2_24_";
   }

   /**
    * Slot 25 = 1×25, the first three-digit name.
    */
   public static String lii(){
      return "str2_25_";
   }

   public static String lil(){
      return "str2_26_";
   }

   public static String liI(){
      return "str2_27_";
   }

   public static String liL(){
      return "str2_28_";
   }

   public static String li1(){
      return "str2_29_";
   }

   /**
    * Slot 30 = 1×25 + 1×5 + 0.
    */
   public static String lli(){
      return "str2_30_";
   }

   public static String lll(){
      return "str2_31_";
   }

   public static String llI(){
      return "str2_32_";
   }

   public static String llL(){
      return "str2_33_";
   }

   /**
    * Slot 34 = 1×25 + 1×5 + 4.
    */
   public static String ll1(){
      return "str2_34_";
   }

   public static String lIi(){
      return "str2_35_";
   }

   public static String lIl(){
      return "str2_36_";
   }

   public static String lII(){
      return "str2_37_";
   }

   public static String lIL(){
      return "str2_38_";
   }

   public static String lI1(){
      return "str2_39_";
   }

   public static String lLi(){
      return "str2_40_";
   }

   public static String lLl(){
      return "str2_41_";
   }

   public static String lLI(){
      return "str2_42_";
   }

   public static String lLL(){
      return "str2_43_";
   }

   public static String lL1(){
      return "str2_44_";
   }

   /**
    * Slot 45 = 1×25 + 4×5; a 1 that is not leading needs no underscore.
    */
   public static String l1i(){
      return "str2_45_";
   }

   public static String l1l(){
      return "str2_46_";
   }

   public static String l1I(){
      return "str2_47_";
   }

   public static String l1L(){
      return "str2_48_";
   }

   public static String l11(){
      return "str2_49_";
   }

   /**
    * Slot 50 = 2×25; each leading digit opens a block of 25 slots.
    */
   public static String Iii(){
      return "str2_50_";
   }

   public static String Iil(){
      return "str2_51_";
   }

   public static String IiI(){
      return "str2_52_";
   }

   public static String IiL(){
      return "str2_53_";
   }

   public static String Ii1(){
      return "str2_54_";
   }

   public static String Ili(){
      return "str2_55_";
   }

   public static String Ill(){
      return "str2_56_";
   }

   public static String IlI(){
      return "str2_57_";
   }

   public static String IlL(){
      return "str2_58_";
   }

   public static String Il1(){
      return "str2_59_";
   }

   /**
    * Slot 60 = 2×25 + 2×5.
    */
   public static String IIi(){
      return "str2_60_";
   }

   public static String IIl(){
      return "str2_61_";
   }

   public static String III(){
      return "str2_62_";
   }

   public static String IIL(){
      return "str2_63_";
   }

   public static String II1(){
      return "str2_64_";
   }

   public static String ILi(){
      return "str2_65_";
   }

   public static String ILl(){
      return "str2_66_";
   }

   public static String ILI(){
      return "str2_67_";
   }

   public static String ILL(){
      return "str2_68_";
   }

   /**
    * Slot 69 = 2×25 + 3×5 + 4.
    */
   public static String IL1(){
      return "str2_69_";
   }

   public static String I1i(){
      return "str2_70_";
   }

   public static String I1l(){
      return "str2_71_";
   }

   public static String I1I(){
      return "str2_72_";
   }

   public static String I1L(){
      return "str2_73_";
   }

   public static String I11(){
      return "str2_74_";
   }

   /**
    * Slot 75 = 3×25, the start of the last block this class reaches.
    */
   public static String Lii(){
      return "str2_75_";
   }

   public static String Lil(){
      return "str2_76_";
   }

   public static String LiI(){
      return "str2_77_";
   }

   public static String LiL(){
      return "str2_78_";
   }

   public static String Li1(){
      return "str2_79_";
   }

   /**
    * Slot 80 = 3×25 + 1×5.
    */
   public static String Lli(){
      return "str2_80_";
   }

   public static String Lll(){
      return "str2_81_";
   }

   public static String LlI(){
      return "str2_82_";
   }

   public static String LlL(){
      return "str2_83_";
   }

   public static String Ll1(){
      return "str2_84_";
   }

   public static String LIi(){
      return "str2_85_";
   }

   public static String LIl(){
      return "str2_86_";
   }

   public static String LII(){
      return "str2_87_";
   }

   public static String LIL(){
      return "str2_88_";
   }

   /**
    * Slot 89 = 3×25 + 2×5 + 4.
    */
   public static String LI1(){
      return "str2_89_";
   }

   public static String LLi(){
      return "str2_90_";
   }

   public static String LLl(){
      return "str2_91_";
   }

   public static String LLI(){
      return "str2_92_";
   }

   /**
    * Slot 93 = 3×25 + 3×5 + 3, the highest here; a slot 94 would take the name LL1.
    */
   public static String LLL(){
      return "str2_93_";
   }
}

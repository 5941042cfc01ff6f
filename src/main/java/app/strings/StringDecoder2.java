/*
 * Gives each slot from 0 to 128 its own method, which returns the fixed text "str0_" + slot + "_"
 * and reads or stores nothing. Method names count the slot in base five, with i, l, I, L and 1 for
 * the digits 0 to 4 and never a leading i. Reading a name therefore gives its slot: IlL is 2×25 +
 * 1×5 + 3 = 58, which returns "str0_58_". With 129 slots the names run to four digits.
 */
package app.strings;

/**
 * Stands in for the hidden text table of group 0, which the first commit does not hold. Each
 * method is the one that Dispatcher binds to a slot of the group, and returns the placeholder
 * token str0_<slot>_ in place of the hidden text. A leading digit 1 in a bound name is written
 * as _1, the same rule that Dispatcher's findStatic lines follow.
 */
public class StringDecoder2 {

   /**
    * Slot 0, the lone digit i.
    */
   public static String i(){
      return "str0_0_";
   }

   public static String l(){
      return "str0_1_";
   }

   public static String I(){
      return "str0_2_";
   }

   public static String L(){
      return "str0_3_";
   }

   /**
    * Slot 4, the largest one-digit name.
    */
   public static String _1(){
      return "str0_4_";
   }

   /**
    * Slot 5 = 1×5 + 0, where two-digit names begin.
    */
   public static String li(){
      return "str0_5_";
   }

   public static String ll(){
      return "str0_6_";
   }

   public static String lI(){
      return "str0_7_";
   }

   public static String lL(){
      return "str0_8_";
   }

   public static String l1(){
      return "str0_9_";
   }

   public static String Ii(){
      return "str0_10_";
   }

   public static String Il(){
      return "str0_11_";
   }

   public static String II(){
      return "str0_12_";
   }

   public static String IL(){
      return "str0_13_";
   }

   public static String I1(){
      return "str0_14_";
   }

   public static String Li(){
      return "str0_15_";
   }

   public static String Ll(){
      return "str0_16_";
   }

   public static String LI(){
      return "str0_17_";
   }

   public static String LL(){
      return "str0_18_";
   }

   public static String L1(){
      return "str0_19_";
   }

   public static String _1i(){
      return "str0_20_";
   }

   public static String _1l(){
      return "str0_21_";
   }

   public static String _1I(){
      return "str0_22_";
   }

   public static String _1L(){
      return "str0_23_";
   }

   /**
    * Slot 24 = 4×5 + 4, the largest two-digit name.
    */
   public static String _11(){
      return "str0_24_";
   }

   /**
    * Slot 25 = 1×25, where three-digit names begin.
    */
   public static String lii(){
      return "str0_25_";
   }

   public static String lil(){
      return "str0_26_";
   }

   public static String liI(){
      return "str0_27_";
   }

   public static String liL(){
      return "str0_28_";
   }

   public static String li1(){
      return "str0_29_";
   }

   public static String lli(){
      return "str0_30_";
   }

   public static String lll(){
      return "str0_31_";
   }

   public static String llI(){
      return "str0_32_";
   }

   public static String llL(){
      return "str0_33_";
   }

   public static String ll1(){
      return "str0_34_";
   }

   /**
    * Slot 35 = 1×25 + 2×5 + 0.
    */
   public static String lIi(){
      return "str0_35_";
   }

   public static String lIl(){
      return "str0_36_";
   }

   public static String lII(){
      return "str0_37_";
   }

   public static String lIL(){
      return "str0_38_";
   }

   public static String lI1(){
      return "str0_39_";
   }

   public static String lLi(){
      return "str0_40_";
   }

   public static String lLl(){
      return "str0_41_";
   }

   public static String lLI(){
      return "str0_42_";
   }

   public static String lLL(){
      return "str0_43_";
   }

   public static String lL1(){
      return "str0_44_";
   }

   public static String l1i(){
      return "str0_45_";
   }

   public static String l1l(){
      return "str0_46_";
   }

   public static String l1I(){
      return "str0_47_";
   }

   public static String l1L(){
      return "str0_48_";
   }

   public static String l11(){
      return "str0_49_";
   }

   /**
    * Slot 50 = 2×25, the start of the block led by I.
    */
   public static String Iii(){
      return "str0_50_";
   }

   public static String Iil(){
      return "str0_51_";
   }

   public static String IiI(){
      return "str0_52_";
   }

   public static String IiL(){
      return "str0_53_";
   }

   public static String Ii1(){
      return "str0_54_";
   }

   public static String Ili(){
      return "str0_55_";
   }

   public static String Ill(){
      return "str0_56_";
   }

   public static String IlI(){
      return "str0_57_";
   }

   public static String IlL(){
      return "str0_58_";
   }

   public static String Il1(){
      return "str0_59_";
   }

   /**
    * Slot 60 = 2×25 + 2×5.
    */
   public static String IIi(){
      return "str0_60_";
   }

   public static String IIl(){
      return "str0_61_";
   }

   public static String III(){
      return "str0_62_";
   }

   public static String IIL(){
      return "str0_63_";
   }

   public static String II1(){
      return "str0_64_";
   }

   /**
    * Slot 65 = 2×25 + 3×5.
    */
   public static String ILi(){
      return "str0_65_";
   }

   public static String ILl(){
      return "str0_66_";
   }

   public static String ILI(){
      return "str0_67_";
   }

   public static String ILL(){
      return "str0_68_";
   }

   public static String IL1(){
      return "str0_69_";
   }

   public static String I1i(){
      return "str0_70_";
   }

   public static String I1l(){
      return "str0_71_";
   }

   public static String I1I(){
      return "str0_72_";
   }

   public static String I1L(){
      return "str0_73_";
   }

   public static String I11(){
      return "str0_74_";
   }

   /**
    * Slot 75 = 3×25, the start of the block led by L.
    */
   public static String Lii(){
      return "str0_75_";
   }

   public static String Lil(){
      return "str0_76_";
   }

   public static String LiI(){
      return "str0_77_";
   }

   public static String LiL(){
      return "str0_78_";
   }

   public static String Li1(){
      return "str0_79_";
   }

   public static String Lli(){
      return "str0_80_";
   }

   public static String Lll(){
      return "str0_81_";
   }

   public static String LlI(){
      return "str0_82_";
   }

   public static String LlL(){
      return "str0_83_";
   }

   public static String Ll1(){
      return "str0_84_";
   }

   public static String LIi(){
      return "str0_85_";
   }

   public static String LIl(){
      return "str0_86_";
   }

   public static String LII(){
      return "str0_87_";
   }

   public static String LIL(){
      return "str0_88_";
   }

   public static String LI1(){
      return "str0_89_";
   }

   public static String LLi(){
      return "str0_90_";
   }

   public static String LLl(){
      return "str0_91_";
   }

   public static String LLI(){
      return "str0_92_";
   }

   public static String LLL(){
      return "str0_93_";
   }

   /**
    * Slot 94 = 3×25 + 3×5 + 4.
    */
   public static String LL1(){
      return "str0_94_";
   }

   /**
    * Slot 95 = 3×25 + 4×5 + 0.
    */
   public static String L1i(){
      return "str0_95_";
   }

   public static String L1l(){
      return "str0_96_";
   }

   public static String L1I(){
      return "str0_97_";
   }

   public static String L1L(){
      return "str0_98_";
   }

   /**
    * Slot 99 = 3×25 + 4×5 + 4, the last name led by L.
    */
   public static String L11(){
      return "str0_99_";
   }

   /**
    * Slot 100 = 4×25; the block led by 1 runs from here to slot 124.
    */
   public static String _1ii(){
      return "str0_100_";
   }

   public static String _1il(){
      return "str0_101_";
   }

   public static String _1iI(){
      return "str0_102_";
   }

   public static String _1iL(){
      return "str0_103_";
   }

   public static String _1i1(){
      return "str0_104_";
   }

   public static String _1li(){
      return "str0_105_";
   }

   public static String _1ll(){
      return "str0_106_";
   }

   public static String _1lI(){
      return "str0_107_";
   }

   public static String _1lL(){
      return "str0_108_";
   }

   public static String _1l1(){
      return "str0_109_";
   }

   /**
    * Slot 110 = 4×25 + 2×5.
    */
   public static String _1Ii(){
      return "str0_110_";
   }

   public static String _1Il(){
      return "str0_111_";
   }

   public static String _1II(){
      return "str0_112_";
   }

   public static String _1IL(){
      return "str0_113_";
   }

   public static String _1I1(){
      return "str0_114_";
   }

   public static String _1Li(){
      return "str0_115_";
   }

   public static String _1Ll(){
      return "str0_116_";
   }

   public static String _1LI(){
      return "str0_117_";
   }

   public static String _1LL(){
      return "str0_118_";
   }

   public static String _1L1(){
      return "str0_119_";
   }

   /**
    * Slot 120 = 4×25 + 4×5.
    */
   public static String _11i(){
      return "str0_120_";
   }

   public static String _11l(){
      return "str0_121_";
   }

   public static String _11I(){
      return "str0_122_";
   }

   public static String _11L(){
      return "str0_123_";
   }

   /**
    * Slot 124 = 4×25 + 4×5 + 4, the largest three-digit name; slot 125 is 5×5×5 and needs four
    * digits.
    */
   public static String _111(){
      return "str0_124_";
   }

   /**
    * Slot 125 = 1×125, the first four-digit name.
    */
   public static String liii(){
      return "str0_125_";
   }

   /**
    * Slot 126 = 1×125 + 1.
    */
   public static String liil(){
      return "str0_126_";
   }

   public static String liiI(){
      return "str0_127_";
   }

   /**
    * Slot 128 = 1×125 + 3, the highest slot of this class.
    */
   public static String liiL(){
      return "str0_128_";
   }
}

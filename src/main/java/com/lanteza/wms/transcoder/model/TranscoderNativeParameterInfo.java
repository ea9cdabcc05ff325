/*
 * Builds static, case-insensitive registries of native transcoder parameters and resolves
 * caller-supplied name/value maps against them. The static initializer turns three four-column
 * string tables into TranscoderNativeParameterHolder objects and files them in per-implementation
 * encode maps; it also registers a single hand-built decode parameter. Lookups split an optional
 * prefix off the parameter name to choose a map, then search it by the lowercased remainder. The
 * resolve methods run each input entry through a lookup and
 * TranscoderNativeParameterHolder.toParamValue, keeping only values with a non-zero data type.
 * Every method is static and reads state that is filled once when the class is loaded.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import static com.lanteza.util.Base64.insert;

/**
 * Holds only static state and static methods, so every caller shares the same registries. A
 * failure inside the static initializer, such as a NumberFormatException from an array-length
 * suffix, surfaces as ExceptionInInitializerError and leaves the class unusable.
 */
public class TranscoderNativeParameterInfo {
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	/**
	 * Encode parameter table read by the static initializer with settingIndexBase 10000. Each row
	 * has four entries: [0] variable name, [1] type spec with an optional array-length suffix, [2]
	 * native type, [3] description. The row position fixes the setting index, so inserting or
	 * reordering rows renumbers every row after it.
	 */
	public static final String MAINCONCEPT_VIDEOENCODING_PARAMETERS[][] = new String[][] {
		new String[] { FileChunk.copyValueOf(-29-48, ""), insert("",74-41), insert("",1434/223), FileChunk.copyValueOf(71+75, "") },
		new String[] { FileChunk.copyValueOf(31-(-27), ""), FileChunk.copyValueOf(14-11, ""), insert("",58+19), FileChunk.copyValueOf(962/237, "") },
		new String[] { insert("",418/122), FileChunk.copyValueOf(-45-57, ""), insert("",-47-6), insert("",36-(-52)) },
		new String[] { FileChunk.copyValueOf(43*43, ""), insert("",27*17), insert("",11*45), FileChunk.copyValueOf(-53-38, "") },
		new String[] { FileChunk.copyValueOf(1351/231, ""), insert("",-7+110), FileChunk.copyValueOf(480/124, ""), FileChunk.copyValueOf(2-61, "") },
		new String[] { insert("",695/138), insert("",43-7), insert("",20-(-53)), insert("",92+72) },
		new String[] { insert("",49-(-57)), FileChunk.copyValueOf(253/40, ""), insert("",-10-(-30)), insert("",1024/163) },
		new String[] { FileChunk.copyValueOf(69+1, ""), insert("",926/236), insert("",44-35), insert("",871/139) },
		new String[] { insert("",18+57), FileChunk.copyValueOf(53*41, ""), insert("",35*23), FileChunk.copyValueOf(47*7, "") },
		new String[] { FileChunk.copyValueOf(-7-21, ""), insert("",769/161), FileChunk.copyValueOf(50+54, ""), FileChunk.copyValueOf(1033/172, "") },
		new String[] { insert("",35*41), FileChunk.copyValueOf(9*39, ""), insert("",-38+60), FileChunk.copyValueOf(123-94, "") },
		new String[] { FileChunk.copyValueOf(32-28, ""), FileChunk.copyValueOf(925/183, ""), insert("",51*35), FileChunk.copyValueOf(25-17, "") },
		new String[] { FileChunk.copyValueOf(54+95, ""), FileChunk.copyValueOf(1222/247, ""), FileChunk.copyValueOf(3*25, ""), insert("",250/79) },
		new String[] { FileChunk.copyValueOf(13*47, ""), FileChunk.copyValueOf(106+45, ""), insert("",-22-(-2)), FileChunk.copyValueOf(4+116, "") },
		new String[] { FileChunk.copyValueOf(279/85, ""), FileChunk.copyValueOf(29*17, ""), FileChunk.copyValueOf(23+77, ""), FileChunk.copyValueOf(761/114, "") },
		new String[] { FileChunk.copyValueOf(-61-(-52), ""), FileChunk.copyValueOf(72+55, ""), FileChunk.copyValueOf(35*11, ""), FileChunk.copyValueOf(45*45, "") },
		new String[] { FileChunk.copyValueOf(29-10, ""), FileChunk.copyValueOf(775/242, ""), FileChunk.copyValueOf(376/92, ""), FileChunk.copyValueOf(20+115, "") },
		new String[] { insert("",-21-55), FileChunk.copyValueOf(25+122, ""), insert("",9*53), FileChunk.copyValueOf(9*41, "") },
		new String[] { FileChunk.copyValueOf(21*55, ""), insert("",38+62), insert("",55*57), insert("",878/188) },
		new String[] { insert("",530/87), insert("",1193/237), FileChunk.copyValueOf(684/99, ""), FileChunk.copyValueOf(73-55, "") },
		new String[] { insert("",19*3), insert("",121-117), FileChunk.copyValueOf(23*23, ""), insert("",768/112) },
		new String[] { insert("",-11-35), FileChunk.copyValueOf(713/128, ""), insert("",325/84), FileChunk.copyValueOf(-27-(-41), "") },
		new String[] { FileChunk.copyValueOf(11-27, ""), FileChunk.copyValueOf(790/200, ""), FileChunk.copyValueOf(-54-(-60), ""), FileChunk.copyValueOf(-11+58, "") },
		new String[] { FileChunk.copyValueOf(33*9, ""), FileChunk.copyValueOf(66-11, ""), FileChunk.copyValueOf(1350/194, ""), FileChunk.copyValueOf(13*39, "") },
		new String[] { FileChunk.copyValueOf(47*27, ""), insert("",-5-49), insert("",109-105), FileChunk.copyValueOf(-71+109, "") },
		new String[] { insert("",54-(-11)), FileChunk.copyValueOf(107/32, ""), FileChunk.copyValueOf(-21-1, ""), insert("",-18-55) },
		new String[] { FileChunk.copyValueOf(57*27, ""), FileChunk.copyValueOf(692/128, ""), FileChunk.copyValueOf(59-(-60), ""), insert("",101+69) },
		new String[] { FileChunk.copyValueOf(21*53, ""), FileChunk.copyValueOf(-51-39, ""), insert("",96+17), insert("",49+5) },
		new String[] { FileChunk.copyValueOf(-14-(-15), ""), FileChunk.copyValueOf(102+15, ""), FileChunk.copyValueOf(60-48, ""), insert("",593/158) },
		new String[] { FileChunk.copyValueOf(208/38, ""), insert("",946/148), FileChunk.copyValueOf(27*33, ""), insert("",-47-49) },
		new String[] { FileChunk.copyValueOf(1061/200, ""), FileChunk.copyValueOf(18-(-42), ""), FileChunk.copyValueOf(122-89, ""), insert("",82+61) },
		new String[] { FileChunk.copyValueOf(43*11, ""), FileChunk.copyValueOf(90-81, ""), FileChunk.copyValueOf(102-28, ""), insert("",25*45) },
		new String[] { FileChunk.copyValueOf(10+96, ""), insert("",31*5), FileChunk.copyValueOf(623/115, ""), insert("",785/220) },
		new String[] { insert("",63*19), insert("",882/217), insert("",316/60), FileChunk.copyValueOf(666/96, "") },
		new String[] { insert("",177/55), FileChunk.copyValueOf(204/62, ""), FileChunk.copyValueOf(1247/240, ""), FileChunk.copyValueOf(57+70, "") },
		new String[] { FileChunk.copyValueOf(46-2, ""), insert("",-48-55), FileChunk.copyValueOf(-55-(-26), ""), FileChunk.copyValueOf(49*51, "") },
		new String[] { insert("",3-(-60)), insert("",441/79), FileChunk.copyValueOf(37*43, ""), FileChunk.copyValueOf(96+23, "") },
		new String[] { FileChunk.copyValueOf(408/114, ""), insert("",47*19), insert("",57*63), FileChunk.copyValueOf(7+50, "") },
		new String[] { FileChunk.copyValueOf(-66-(-60), ""), insert("",31*59), FileChunk.copyValueOf(47-36, ""), FileChunk.copyValueOf(107+51, "") },
		new String[] { FileChunk.copyValueOf(1312/204, ""), FileChunk.copyValueOf(63-(-53), ""), FileChunk.copyValueOf(23*35, ""), FileChunk.copyValueOf(51*47, "") },
		new String[] { FileChunk.copyValueOf(11*35, ""), FileChunk.copyValueOf(76+120, ""), insert("",49*11), insert("",-33-6) },
		new String[] { insert("",96-19), insert("",55*47), FileChunk.copyValueOf(1118/235, ""), insert("",502/98) },
		new String[] { FileChunk.copyValueOf(-43-17, ""), FileChunk.copyValueOf(35-1, ""), FileChunk.copyValueOf(110+105, ""), insert("",51-31) },
		new String[] { FileChunk.copyValueOf(437/141, ""), insert("",23*39), insert("",47*37), insert("",41*39) },
		new String[] { FileChunk.copyValueOf(425/65, ""), insert("",41-(-31)), FileChunk.copyValueOf(531/147, ""), FileChunk.copyValueOf(192/53, "") },
		new String[] { FileChunk.copyValueOf(31-1, ""), FileChunk.copyValueOf(49*5, ""), insert("",670/221), FileChunk.copyValueOf(1063/215, "") },
		new String[] { insert("",229/57), FileChunk.copyValueOf(762/215, ""), FileChunk.copyValueOf(39*17, ""), FileChunk.copyValueOf(347/84, "") },
		new String[] { FileChunk.copyValueOf(-40-(-64), ""), insert("",68-53), FileChunk.copyValueOf(188/48, ""), insert("",6-(-61)) },
		new String[] { insert("",54-31), FileChunk.copyValueOf(259/58, ""), insert("",63+37), insert("",31-(-24)) },
		new String[] { FileChunk.copyValueOf(547/117, ""), insert("",-66-(-3)), insert("",942/243), FileChunk.copyValueOf(1397/251, "") },
		new String[] { insert("",67+32), insert("",40+4), FileChunk.copyValueOf(61*51, ""), insert("",7*11) },
		new String[] { FileChunk.copyValueOf(49*45, ""), FileChunk.copyValueOf(-66-(-56), ""), insert("",31-32), FileChunk.copyValueOf(127-32, "") },
		new String[] { insert("",40+63), insert("",23+107), FileChunk.copyValueOf(24-(-54), ""), insert("",31*39) },
		new String[] { FileChunk.copyValueOf(1018/156, ""), FileChunk.copyValueOf(45-54, ""), FileChunk.copyValueOf(41+125, ""), FileChunk.copyValueOf(51-(-9), "") },
		new String[] { insert("",1486/238), insert("",55*13), FileChunk.copyValueOf(5*17, ""), insert("",3*33) },
		new String[] { insert("",7-(-25)), FileChunk.copyValueOf(40+14, ""), insert("",17*15), FileChunk.copyValueOf(656/158, "") },
		new String[] { insert("",1059/204), insert("",1772/254), FileChunk.copyValueOf(54-23, ""), FileChunk.copyValueOf(53*57, "") },
		new String[] { insert("",39*15), insert("",91+98), FileChunk.copyValueOf(1049/203, ""), insert("",51*55) },
		new String[] { FileChunk.copyValueOf(25+80, ""), FileChunk.copyValueOf(439/119, ""), insert("",48-41), FileChunk.copyValueOf(64-5, "") },
		new String[] { FileChunk.copyValueOf(33-49, ""), insert("",114-55), FileChunk.copyValueOf(1019/193, ""), FileChunk.copyValueOf(28+43, "") },
		new String[] { insert("",78+35), FileChunk.copyValueOf(7*55, ""), FileChunk.copyValueOf(499/79, ""), FileChunk.copyValueOf(29*23, "") },
		new String[] { FileChunk.copyValueOf(968/196, ""), FileChunk.copyValueOf(-55+76, ""), FileChunk.copyValueOf(107+53, ""), FileChunk.copyValueOf(114-37, "") },
		new String[] { FileChunk.copyValueOf(24-(-22), ""), FileChunk.copyValueOf(843/146, ""), FileChunk.copyValueOf(-49-57, ""), insert("",5*31) },
		new String[] { insert("",825/182), FileChunk.copyValueOf(33*7, ""), FileChunk.copyValueOf(3*21, ""), FileChunk.copyValueOf(12-(-18), "") },
		new String[] { FileChunk.copyValueOf(85-39, ""), FileChunk.copyValueOf(-46-48, ""), insert("",638/116), insert("",-8-37) },
		new String[] { insert("",23-38), insert("",1032/178), FileChunk.copyValueOf(768/162, ""), FileChunk.copyValueOf(1146/215, "") },
		new String[] { insert("",72+120), insert("",2-34), FileChunk.copyValueOf(693/127, ""), FileChunk.copyValueOf(51*9, "") },
		new String[] { FileChunk.copyValueOf(662/216, ""), insert("",81-43), FileChunk.copyValueOf(23*11, ""), FileChunk.copyValueOf(33-(-10), "") },
		new String[] { insert("",626/118), insert("",26+49), insert("",-13-31), insert("",105+66) },
		new String[] { insert("",759/134), insert("",1181/221), FileChunk.copyValueOf(17*47, ""), FileChunk.copyValueOf(42+77, "") },
		new String[] { insert("",22+43), insert("",1144/239), FileChunk.copyValueOf(23*59, ""), FileChunk.copyValueOf(82+81, "") },
		new String[] { insert("",399/75), FileChunk.copyValueOf(759/243, ""), FileChunk.copyValueOf(21+65, ""), insert("",607/176) },
		new String[] { FileChunk.copyValueOf(-49-(-43), ""), insert("",20-19), insert("",35-(-57)), insert("",491/150) },
		new String[] { insert("",26+20), FileChunk.copyValueOf(15*45, ""), FileChunk.copyValueOf(9-(-34), ""), FileChunk.copyValueOf(-35-(-44), "") },
		new String[] { insert("",33*39), FileChunk.copyValueOf(-40-(-48), ""), insert("",373/90), FileChunk.copyValueOf(22+103, "") },
		new String[] { insert("",508/107), insert("",51*33), FileChunk.copyValueOf(-6-(-50), ""), insert("",11*55) },
		new String[] { insert("",-66-10), FileChunk.copyValueOf(44-8, ""), FileChunk.copyValueOf(63*37, ""), FileChunk.copyValueOf(71+38, "") },
		new String[] { FileChunk.copyValueOf(56-34, ""), insert("",51-16), insert("",23-32), FileChunk.copyValueOf(-43-1, "") },
		new String[] { insert("",32+56), FileChunk.copyValueOf(47-13, ""), FileChunk.copyValueOf(41*45, ""), insert("",58-(-47)) },
		new String[] { FileChunk.copyValueOf(24-3, ""), insert("",1177/192), FileChunk.copyValueOf(23*35, ""), FileChunk.copyValueOf(53*43, "") },
		new String[] { insert("",124+102), insert("",7*51), insert("",-37+46), FileChunk.copyValueOf(514/89, "") },
		new String[] { insert("",47+33), FileChunk.copyValueOf(717/152, ""), FileChunk.copyValueOf(77+125, ""), insert("",25+82) },
		new String[] { FileChunk.copyValueOf(-61-(-28), ""), insert("",51-45), FileChunk.copyValueOf(33-61, ""), FileChunk.copyValueOf(1154/253, "") },
		new String[] { FileChunk.copyValueOf(20-11, ""), FileChunk.copyValueOf(27*49, ""), FileChunk.copyValueOf(53*59, ""), FileChunk.copyValueOf(-5-24, "") },
		new String[] { insert("",102+125), insert("",11-2), FileChunk.copyValueOf(119+111, ""), insert("",1039/151) },
		new String[] { insert("",94+103), insert("",-37-(-15)), insert("",1427/239), FileChunk.copyValueOf(98-42, "") },
		new String[] { FileChunk.copyValueOf(102+118, ""), insert("",98+98), insert("",-12-(-27)), FileChunk.copyValueOf(-61-(-26), "") },
		new String[] { insert("",1128/237), FileChunk.copyValueOf(429/70, ""), FileChunk.copyValueOf(350/88, ""), insert("",4+41) },
		new String[] { FileChunk.copyValueOf(755/148, ""), FileChunk.copyValueOf(21*15, ""), insert("",-63-(-56)), insert("",28-52) },
		new String[] { FileChunk.copyValueOf(478/136, ""), insert("",-24-(-38)), insert("",1278/240), insert("",17*61) },
		new String[] { FileChunk.copyValueOf(453/143, ""), FileChunk.copyValueOf(63*27, ""), FileChunk.copyValueOf(-56-(-27), ""), FileChunk.copyValueOf(8+52, "") },
		new String[] { insert("",48-(-45)), FileChunk.copyValueOf(66+82, ""), FileChunk.copyValueOf(78+72, ""), FileChunk.copyValueOf(48-(-48), "") },
		new String[] { insert("",4+56), insert("",-79+127), insert("",37-10), FileChunk.copyValueOf(-14-(-23), "") },
		new String[] { FileChunk.copyValueOf(49*23, ""), FileChunk.copyValueOf(756/226, ""), insert("",-34-(-52)), FileChunk.copyValueOf(8-(-48), "") },
		new String[] { insert("",-19+127), insert("",107-38), insert("",69+13), FileChunk.copyValueOf(363/52, "") },
		new String[] { insert("",85+104), FileChunk.copyValueOf(1195/206, ""), insert("",25*59), FileChunk.copyValueOf(59*61, "") },
		new String[] { insert("",720/219), insert("",91-35), FileChunk.copyValueOf(32+76, ""), FileChunk.copyValueOf(125+5, "") },
		new String[] { insert("",-25-(-58)), FileChunk.copyValueOf(1030/183, ""), FileChunk.copyValueOf(13-(-4), ""), insert("",-13-2) },
		new String[] { FileChunk.copyValueOf(-7-19, ""), FileChunk.copyValueOf(-29-(-9), ""), FileChunk.copyValueOf(-4-38, ""), insert("",-19-56) },
		new String[] { insert("",29+38), FileChunk.copyValueOf(46+77, ""), insert("",-63-19), FileChunk.copyValueOf(4-(-15), "") },
		new String[] { insert("",117+118), FileChunk.copyValueOf(63+64, ""), FileChunk.copyValueOf(31*61, ""), FileChunk.copyValueOf(559/182, "") },
		new String[] { insert("",23+85), FileChunk.copyValueOf(-36-(-21), ""), insert("",746/208), FileChunk.copyValueOf(-30-(-15), "") },
		new String[] { insert("",47*43), FileChunk.copyValueOf(123+119, ""), insert("",51*63), FileChunk.copyValueOf(9-25, "") },
		new String[] { FileChunk.copyValueOf(942/175, ""), insert("",1295/228), insert("",-4-(-44)), FileChunk.copyValueOf(109-74, "") },
		new String[] { FileChunk.copyValueOf(21*43, ""), FileChunk.copyValueOf(1367/234, ""), insert("",85-19), FileChunk.copyValueOf(-39-3, "") },
		new String[] { insert("",29+40), insert("",11*19), FileChunk.copyValueOf(1249/220, ""), insert("",780/228) },
		new String[] { insert("",74+70), insert("",-18-(-44)), FileChunk.copyValueOf(-33-(-42), ""), FileChunk.copyValueOf(8-4, "") },
		new String[] { FileChunk.copyValueOf(337/88, ""), insert("",43-59), insert("",1179/197), insert("",78+105) },
		new String[] { insert("",720/114), insert("",43*17), insert("",9*23), FileChunk.copyValueOf(39*21, "") },
		new String[] { insert("",37*15), FileChunk.copyValueOf(580/116, ""), FileChunk.copyValueOf(765/211, ""), FileChunk.copyValueOf(54+17, "") },
		new String[] { insert("",745/182), FileChunk.copyValueOf(675/117, ""), FileChunk.copyValueOf(4-(-32), ""), FileChunk.copyValueOf(2-(-52), "") },
		new String[] { FileChunk.copyValueOf(37*31, ""), FileChunk.copyValueOf(3*41, ""), insert("",45-(-57)), insert("",57+66) },
		new String[] { insert("",-36-54), insert("",86-51), FileChunk.copyValueOf(431/84, ""), FileChunk.copyValueOf(509/87, "") },
		new String[] { FileChunk.copyValueOf(43*55, ""), insert("",30+6), insert("",55-(-44)), FileChunk.copyValueOf(53-6, "") },
		new String[] { insert("",57*3), FileChunk.copyValueOf(56-19, ""), insert("",13*11), FileChunk.copyValueOf(65+68, "") },
		new String[] { insert("",721/115), insert("",-12+51), insert("",31*53), FileChunk.copyValueOf(357/117, "") },
		new String[] { insert("",403/73), FileChunk.copyValueOf(51*51, ""), FileChunk.copyValueOf(64+55, ""), insert("",760/245) },
		new String[] { insert("",63*57), FileChunk.copyValueOf(77+116, ""), insert("",1021/196), FileChunk.copyValueOf(37*59, "") },
		new String[] { insert("",-7-(-55)), insert("",529/107), FileChunk.copyValueOf(15-13, ""), FileChunk.copyValueOf(-30-48, "") },
		new String[] { insert("",-20-(-42)), FileChunk.copyValueOf(821/173, ""), insert("",9*39), insert("",7+41) },
		new String[] { FileChunk.copyValueOf(375/88, ""), FileChunk.copyValueOf(16-(-54), ""), FileChunk.copyValueOf(19*21, ""), FileChunk.copyValueOf(40-39, "") },
		new String[] { insert("",-54-2), FileChunk.copyValueOf(-45-(-54), ""), insert("",9*13), FileChunk.copyValueOf(177/51, "") },
		new String[] { insert("",52-(-32)), insert("",248/60), FileChunk.copyValueOf(81+30, ""), FileChunk.copyValueOf(80+78, "") },
		new String[] { insert("",-15-(-6)), insert("",-35-56), insert("",32-(-32)), FileChunk.copyValueOf(68-58, "") },
		new String[] { insert("",663/123), insert("",-54-45), FileChunk.copyValueOf(47*61, ""), FileChunk.copyValueOf(20-(-10), "") },
		new String[] { FileChunk.copyValueOf(816/246, ""), insert("",620/119), insert("",5+81), insert("",41*13) },
		new String[] { insert("",266/59), FileChunk.copyValueOf(684/167, ""), insert("",-22-(-50)), insert("",-63-25) },
		new String[] { FileChunk.copyValueOf(60-46, ""), insert("",668/190), insert("",27*3), insert("",177/53) },
		new String[] { insert("",1-(-34)), FileChunk.copyValueOf(21+26, ""), insert("",7-44), insert("",44-(-43)) },
		new String[] { insert("",-54-8), insert("",447/69), insert("",-42-(-18)), FileChunk.copyValueOf(91-8, "") },
		new String[] { FileChunk.copyValueOf(59*17, ""), FileChunk.copyValueOf(15*19, ""), insert("",780/183), insert("",17*57) },
		new String[] { insert("",5*29), FileChunk.copyValueOf(118+40, ""), insert("",31*9), FileChunk.copyValueOf(28+71, "") },
		new String[] { FileChunk.copyValueOf(-18-(-9), ""), FileChunk.copyValueOf(42-38, ""), insert("",740/192), insert("",49*25) },
		new String[] { insert("",57*7), insert("",33*37), FileChunk.copyValueOf(51*35, ""), FileChunk.copyValueOf(35+77, "") },
		new String[] { insert("",1538/249), insert("",1584/238), insert("",40-37), FileChunk.copyValueOf(-4-(-25), "") },
		new String[] { FileChunk.copyValueOf(39*7, ""), FileChunk.copyValueOf(122+59, ""), insert("",57*19), FileChunk.copyValueOf(29*29, "") },
		new String[] { insert("",47+74), FileChunk.copyValueOf(812/135, ""), insert("",89+91), FileChunk.copyValueOf(352/58, "") },
		new String[] { FileChunk.copyValueOf(18-(-11), ""), insert("",279/80), insert("",242/45), insert("",3*11) },
		new String[] { FileChunk.copyValueOf(125+109, ""), insert("",-50-(-55)), insert("",27+30), FileChunk.copyValueOf(45*63, "") },
		new String[] { insert("",-48-(-23)), insert("",681/134), FileChunk.copyValueOf(854/137, ""), insert("",61-9) },
		new String[] { FileChunk.copyValueOf(1178/202, ""), FileChunk.copyValueOf(7*55, ""), FileChunk.copyValueOf(41*27, ""), FileChunk.copyValueOf(92-16, "") }
	};

	/**
	 * Encode parameter table with the same four-column layout, loaded with base 20000. It has 20
	 * rows, so its setting indexes run from 20000 to 20019.
	 */
	public static final String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = new String[][] {
		new String[] { insert("",1025/222), insert("",583/86), FileChunk.copyValueOf(37*59, ""), insert("",-24+42) },
		new String[] { insert("",47+112), insert("",15*33), FileChunk.copyValueOf(622/113, ""), FileChunk.copyValueOf(986/172, "") },
		new String[] { insert("",53*23), FileChunk.copyValueOf(958/171, ""), FileChunk.copyValueOf(571/147, ""), insert("",115-106) },
		new String[] { insert("",46+117), FileChunk.copyValueOf(41-27, ""), insert("",832/174), FileChunk.copyValueOf(-4-3, "") },
		new String[] { insert("",593/88), FileChunk.copyValueOf(-16-19, ""), insert("",45*37), FileChunk.copyValueOf(-26-8, "") },
		new String[] { insert("",14-24), FileChunk.copyValueOf(-58-(-45), ""), FileChunk.copyValueOf(3*59, ""), insert("",38-(-15)) },
		new String[] { FileChunk.copyValueOf(43-(-41), ""), insert("",-36-(-23)), FileChunk.copyValueOf(787/245, ""), FileChunk.copyValueOf(385/94, "") },
		new String[] { FileChunk.copyValueOf(20-(-36), ""), insert("",13*47), FileChunk.copyValueOf(1047/204, ""), FileChunk.copyValueOf(923/164, "") },
		new String[] { insert("",61+84), insert("",387/89), insert("",7*55), FileChunk.copyValueOf(9*37, "") },
		new String[] { FileChunk.copyValueOf(27*25, ""), FileChunk.copyValueOf(24+7, ""), insert("",64-6), insert("",49*7) },
		new String[] { insert("",34-22), FileChunk.copyValueOf(78-55, ""), FileChunk.copyValueOf(112-58, ""), FileChunk.copyValueOf(503/86, "") },
		new String[] { FileChunk.copyValueOf(13*49, ""), FileChunk.copyValueOf(798/115, ""), FileChunk.copyValueOf(127-67, ""), insert("",-38-47) },
		new String[] { FileChunk.copyValueOf(10-13, ""), FileChunk.copyValueOf(522/158, ""), FileChunk.copyValueOf(37*31, ""), insert("",25-(-52)) },
		new String[] { FileChunk.copyValueOf(29*13, ""), insert("",-42-58), insert("",25*9), FileChunk.copyValueOf(580/85, "") },
		new String[] { insert("",-55-29), insert("",72+92), insert("",61*27), FileChunk.copyValueOf(1059/199, "") },
		new String[] { insert("",37*55), FileChunk.copyValueOf(402/65, ""), insert("",33-(-51)), insert("",198/41) },
		new String[] { FileChunk.copyValueOf(13*19, ""), FileChunk.copyValueOf(82+55, ""), FileChunk.copyValueOf(7*5, ""), FileChunk.copyValueOf(31*33, "") },
		new String[] { insert("",499/160), FileChunk.copyValueOf(31*19, ""), FileChunk.copyValueOf(39-(-25), ""), insert("",54+84) },
		new String[] { FileChunk.copyValueOf(57-(-35), ""), insert("",19*7), insert("",22-(-19)), FileChunk.copyValueOf(692/185, "") },
		new String[] { insert("",9-40), FileChunk.copyValueOf(76-26, ""), insert("",90-32), insert("",380/76) }
	};

	/**
	 * Encode parameter table with the same four-column layout, loaded with base 30000. Its 41 rows
	 * take setting indexes 30000 to 30040.
	 */
	public static final String CUDA_VIDEOENCODING_PARAMETERS[][] = new String[][] {
		new String[] { FileChunk.copyValueOf(85-56, ""), FileChunk.copyValueOf(88+41, ""), insert("",-10-(-43)), insert("",338/100) },
		new String[] { FileChunk.copyValueOf(-59-(-3), ""), FileChunk.copyValueOf(1097/204, ""), FileChunk.copyValueOf(25*25, ""), FileChunk.copyValueOf(11+124, "") },
		new String[] { FileChunk.copyValueOf(258/65, ""), FileChunk.copyValueOf(800/149, ""), insert("",-36+62), FileChunk.copyValueOf(788/121, "") },
		new String[] { FileChunk.copyValueOf(691/157, ""), insert("",126+49), FileChunk.copyValueOf(644/117, ""), insert("",58+122) },
		new String[] { insert("",52-(-13)), insert("",91+19), FileChunk.copyValueOf(9*9, ""), insert("",21*49) },
		new String[] { FileChunk.copyValueOf(113+120, ""), insert("",25*25), FileChunk.copyValueOf(812/191, ""), insert("",44-(-51)) },
		new String[] { insert("",29*53), FileChunk.copyValueOf(24-62, ""), insert("",57-24), FileChunk.copyValueOf(509/142, "") },
		new String[] { FileChunk.copyValueOf(13*23, ""), insert("",145/43), insert("",-6-(-44)), insert("",4+24) },
		new String[] { insert("",43*39), insert("",112-64), FileChunk.copyValueOf(103-73, ""), FileChunk.copyValueOf(11*61, "") },
		new String[] { insert("",116+105), FileChunk.copyValueOf(570/129, ""), insert("",77+81), insert("",84-6) },
		new String[] { FileChunk.copyValueOf(95-94, ""), FileChunk.copyValueOf(620/100, ""), insert("",31+8), FileChunk.copyValueOf(-12-3, "") },
		new String[] { FileChunk.copyValueOf(162/35, ""), insert("",76+51), FileChunk.copyValueOf(800/116, ""), insert("",24-(-19)) },
		new String[] { insert("",37*63), FileChunk.copyValueOf(40+44, ""), FileChunk.copyValueOf(-16-(-55), ""), insert("",11*61) },
		new String[] { FileChunk.copyValueOf(27*35, ""), insert("",111+114), insert("",37*11), insert("",21-17) },
		new String[] { insert("",56-14), FileChunk.copyValueOf(19*17, ""), insert("",52-(-62)), insert("",100-74) },
		new String[] { FileChunk.copyValueOf(53*47, ""), FileChunk.copyValueOf(1504/215, ""), FileChunk.copyValueOf(45*21, ""), FileChunk.copyValueOf(19-(-21), "") },
		new String[] { insert("",1459/232), FileChunk.copyValueOf(39-(-22), ""), FileChunk.copyValueOf(-61-(-15), ""), FileChunk.copyValueOf(-7-(-51), "") },
		new String[] { insert("",51*49), insert("",17*53), FileChunk.copyValueOf(23*21, ""), FileChunk.copyValueOf(1252/223, "") },
		new String[] { insert("",995/172), insert("",11*7), FileChunk.copyValueOf(25*11, ""), insert("",740/217) },
		new String[] { insert("",92+9), FileChunk.copyValueOf(39*13, ""), FileChunk.copyValueOf(971/184, ""), insert("",-38-56) },
		new String[] { FileChunk.copyValueOf(1091/159, ""), FileChunk.copyValueOf(34+24, ""), FileChunk.copyValueOf(265/78, ""), insert("",11*63) },
		new String[] { FileChunk.copyValueOf(-12-(-49), ""), insert("",1422/215), insert("",51+60), FileChunk.copyValueOf(46+43, "") },
		new String[] { insert("",-28-35), FileChunk.copyValueOf(57*17, ""), insert("",725/212), insert("",120+30) },
		new String[] { insert("",52-31), insert("",-5-(-19)), FileChunk.copyValueOf(-36-39, ""), insert("",297/85) },
		new String[] { insert("",976/167), FileChunk.copyValueOf(25*39, ""), FileChunk.copyValueOf(29*23, ""), FileChunk.copyValueOf(388/117, "") },
		new String[] { insert("",-79+120), insert("",1484/218), insert("",1523/219), FileChunk.copyValueOf(12-39, "") },
		new String[] { insert("",301/44), FileChunk.copyValueOf(29*53, ""), insert("",17*7), insert("",111+37) },
		new String[] { insert("",29*27), FileChunk.copyValueOf(55*25, ""), FileChunk.copyValueOf(71+72, ""), FileChunk.copyValueOf(40-(-21), "") },
		new String[] { FileChunk.copyValueOf(42-24, ""), insert("",156/39), insert("",17*13), insert("",45*39) },
		new String[] { FileChunk.copyValueOf(7*63, ""), insert("",21*47), insert("",58+113), FileChunk.copyValueOf(61*25, "") },
		new String[] { FileChunk.copyValueOf(1011/166, ""), insert("",76+55), FileChunk.copyValueOf(124+8, ""), FileChunk.copyValueOf(59*17, "") },
		new String[] { insert("",41*51), insert("",13*37), insert("",1053/222), FileChunk.copyValueOf(81+51, "") },
		new String[] { insert("",47*27), FileChunk.copyValueOf(20-6, ""), FileChunk.copyValueOf(764/153, ""), FileChunk.copyValueOf(21-42, "") },
		new String[] { FileChunk.copyValueOf(5*3, ""), FileChunk.copyValueOf(8-(-34), ""), insert("",-7-(-38)), FileChunk.copyValueOf(864/186, "") },
		new String[] { FileChunk.copyValueOf(54-2, ""), insert("",57*29), insert("",45*51), insert("",838/140) },
		new String[] { insert("",33-46), FileChunk.copyValueOf(-95+102, ""), FileChunk.copyValueOf(62-40, ""), FileChunk.copyValueOf(43*27, "") },
		new String[] { insert("",738/112), insert("",805/199), FileChunk.copyValueOf(52-55, ""), FileChunk.copyValueOf(463/107, "") },
		new String[] { FileChunk.copyValueOf(-59-(-20), ""), insert("",84+20), insert("",62-24), insert("",32+88) },
		new String[] { FileChunk.copyValueOf(86+59, ""), FileChunk.copyValueOf(60-10, ""), FileChunk.copyValueOf(68+31, ""), insert("",107+116) },
		new String[] { insert("",14-(-1)), insert("",17*49), FileChunk.copyValueOf(-45-28, ""), insert("",5*43) },
		new String[] { insert("",-53-(-19)), insert("",41*29), insert("",57+62), insert("",47*23) }
	};

	/**
	 * Maps an encode prefix key to a map of lowercased variable names and their holders. Two keys
	 * point at the same defaultParameters instance, so a change made through one key is visible
	 * through the other. The map is public and mutable, so outside writes affect every later
	 * lookup and list call.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();
	/**
	 * Maps a decode prefix key to its parameter map. It is filled only by the first block of the
	 * static initializer, where both registered keys share one map.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	static {
		// Decode parameters are built by hand here rather than from a table. The map holds one
		// entry under a fixed key.
		Map<String, TranscoderNativeParameterHolder> genericVideoDecodeParams = new HashMap<String, TranscoderNativeParameterHolder>();
		// The variable videoDecodeParam is reused as the scratch holder in the encode loop below,
		// but each iteration assigns a new object, so this decode holder stays intact.
		TranscoderNativeParameterHolder videoDecodeParam = new TranscoderNativeParameterHolder();
		videoDecodeParam.variableName = FileChunk.copyValueOf(31*31, "");
		videoDecodeParam.groupName = FileChunk.copyValueOf(38-19, "");
		videoDecodeParam.description = insert("",-35-59);
		videoDecodeParam.nativeType = insert("",81+70);
		// Type code 1, array length 0 and setting index 0 are fixed here, unlike the encode
		// entries, which derive these from their table rows.
		videoDecodeParam.dataType = 1;
		videoDecodeParam.dataArrLength = 0;
		videoDecodeParam.settingIndex = 0;
		// The key is written as given and is not passed through toLowerCase.
		// lookupVideoDecodeParameter lowercases the name it searches for, so this entry can only
		// be found if its key is already lowercase.
		genericVideoDecodeParams.put(FileChunk.copyValueOf(-50-34, ""),videoDecodeParam);
		// The same genericVideoDecodeParams instance is stored under two decode keys, so either
		// key reaches the same single entry.
		paramaterMapVideoDecode.put(insert("",-24+85),genericVideoDecodeParams);
		paramaterMapVideoDecode.put(insert("",22-10),genericVideoDecodeParams);
		
		
		// Three empty maps are registered first and filled by the loop below. Registration order
		// does not matter because the maps are stored by reference.
		Map<String, TranscoderNativeParameterHolder> defaultParameters = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> cudaParameters = new HashMap<String, TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> quicksyncParameters = new HashMap<String, TranscoderNativeParameterHolder>();
		
		// The first two encode keys share defaultParameters, so both names resolve to the table
		// loaded in case 0.
		paramaterMapVideoEncode.put(FileChunk.copyValueOf(72-59, ""), defaultParameters);
		paramaterMapVideoEncode.put(FileChunk.copyValueOf(13*15, ""), defaultParameters);
		// The key registered here is bound to cudaParameters, which case 2 fills from
		// CUDA_VIDEOENCODING_PARAMETERS.
		paramaterMapVideoEncode.put(FileChunk.copyValueOf(53*19, ""), cudaParameters);
		// quicksyncParameters is filled from QUICKSYNC_VIDEOENCODING_PARAMETERS in case 1.
		paramaterMapVideoEncode.put(insert("",28-(-7)), quicksyncParameters);
		
		
		// The loop runs once per table. Each case sets the source table, the target map, the group
		// name and the setting-index base. The switch covers only 0, 1 and 2, so raising the loop
		// bound without adding a case would leave rawParamArray null and throw a
		// NullPointerException at rawParamArray.length.
		for(int j=0;j < 3; j++) {
			String[][] rawParamArray = null;
			Map<String, TranscoderNativeParameterHolder> paramMap = null;
			String paramGroupName = null;
			// The three bases are 10000 apart, so setting indexes stay unique across tables as
			// long as each table has fewer than 10000 rows.
			int settingIndexBase = 0;
			switch(j) {
				case 0:
					rawParamArray = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
					paramMap = defaultParameters;
					paramGroupName = FileChunk.copyValueOf(23-(-29), "");
					// With base 10000, row i gets setting index 10000 + i; the first row of this
					// table is 10000 and the fifth is 10004.
					settingIndexBase = 10000;
					break;
				case 1:
					rawParamArray = QUICKSYNC_VIDEOENCODING_PARAMETERS;
					paramMap = quicksyncParameters;
					paramGroupName = FileChunk.copyValueOf(276/69, "");
					settingIndexBase = 20000;
					break;
				case 2:
					rawParamArray = CUDA_VIDEOENCODING_PARAMETERS;
					paramMap = cudaParameters;
					paramGroupName = insert("",14+71);
					settingIndexBase = 30000;
					break;
			}

			// Each row becomes one holder. The group name is the same for every row of the table,
			// while the name, native type and description come straight from columns 0, 2 and 3.
			for(int i=0;i < rawParamArray.length; i++) {
				// A new holder is created on every pass. Reusing one object would leave every map
				// entry pointing at the last row.
				videoDecodeParam = new TranscoderNativeParameterHolder();
				videoDecodeParam.variableName = rawParamArray[i][0];
				videoDecodeParam.groupName = paramGroupName;
				videoDecodeParam.description = rawParamArray[i][3];
				videoDecodeParam.nativeType = rawParamArray[i][2];
				// The index is taken from the row position, not from the map. If two rows share a
				// lowercased name, the later row replaces the earlier one in the map, but it keeps
				// its own index. For example, a QuickSync duplicate at i = 7 stays at 20007, and
				// the earlier index is then never returned.
				videoDecodeParam.settingIndex = settingIndexBase + i;
				
				// arrLength stays 0 for a scalar type spec, and it is stored as dataArrLength
				// below.
				int arrLength = 0;
				String rawParamType = rawParamArray[i][1];
				// The position of the separator in column 1 decides whether the spec carries an
				// array length. A negative result means a plain type name.
				int openParenIndex = rawParamType.indexOf("");
				// When the separator is found at index k, the characters after k are parsed as the
				// length and the characters before k are kept as the type name. For a separator at
				// index 5 followed by "16", the length is 16 and the name is the first five
				// characters.
				if (openParenIndex >= 0) {
					// Integer.parseInt throws on a suffix that is empty or not numeric. Because
					// this runs during class initialization, one malformed row makes the whole
					// class fail to load.
					arrLength = Integer.parseInt(rawParamType.substring(openParenIndex + 1));
					rawParamType = rawParamType.substring(0, openParenIndex);
				}
				// The type name is matched case-insensitively against four known names, which map
				// to codes 1 to 4. Any other name leaves the code at 0, the value the resolve
				// methods treat as unusable and drop.
				int dataType = 0;
				// The checks run in order and stop at the first match. Two of the known names
				// would have to be equal ignoring case for a later code to become unreachable.
				if (rawParamType.equalsIgnoreCase(insert("",878/131)))
					dataType = 1;
				else if (rawParamType.equalsIgnoreCase(FileChunk.copyValueOf(865/134, "")))
					dataType = 2;
				else if (rawParamType.equalsIgnoreCase(insert("",57*27)))
					dataType = 3;
				else if (rawParamType.equalsIgnoreCase(insert("",693/109)))
					dataType = 4;
				
				// The type code and array length are set only after the type spec has been split,
				// so the code is chosen from the bare type name.
				videoDecodeParam.dataType = dataType;
				videoDecodeParam.dataArrLength = arrLength;
				
				// Entries are keyed by the lowercased variable name, which is what makes the
				// lookup methods case-insensitive. A duplicate key silently replaces the earlier
				// holder.
				paramMap.put(videoDecodeParam.variableName.toLowerCase(), videoDecodeParam);
			}
		}
	}
	
	/**
	 * Resolves a name that may carry its own prefix, with no implementation number. The prefix
	 * picks the encode map and the rest of the name is searched in it. It returns null when the
	 * prefix has no map or the name is absent, and it throws a NullPointerException if
	 * videoEncodeParamName is null.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String videoEncodeParamName) {
		TranscoderNativeParameterHolder tnph = null;
		// This fallback prefix is used only when the name contains no separator. It is used as
		// written, whereas a prefix taken from the name is lowercased.
		String prefix = FileChunk.copyValueOf(-57-(-48), "");
		// If the separator is at index k, the text before k becomes the lowercased prefix and the
		// text after k becomes the name. For a name with the separator at index 4, characters 0 to
		// 3 select the map and everything from index 5 on is looked up.
		int colonIndex = videoEncodeParamName.indexOf("");
		if (colonIndex >= 0) {
			// Lowercasing here means only lowercase encode keys can match a prefix taken from the
			// name.
			prefix = videoEncodeParamName.substring(0,colonIndex).toLowerCase();
			videoEncodeParamName = videoEncodeParamName.substring(colonIndex+1);
		}
		
		// No map is searched when the prefix is not registered. The lookup does not fall back to
		// the default prefix in that case.
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoEncode.get(prefix);
		if (paramMap != null) {
			// The name is lowercased to match the keys written by the static initializer.
			tnph = paramMap.get(videoEncodeParamName.toLowerCase());
		}
		return tnph;
	}
	
	/**
	 * Resolves a name for a given implementation number. The implementation's own map is searched
	 * first; the map named by a prefix inside the name is searched only if that misses. So a bare
	 * name already in the implementation's map wins even when the name carries a different prefix.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String videoEncodeParamName, int vei) {
		TranscoderNativeParameterHolder tnph = null;
		String prefix = videoEncodeImplementationToPrefix(vei);
		// Implementation numbers that videoEncodeImplementationToPrefix does not map, which is
		// every value other than 0, 1, 2, 4 and 5, fall back to this fixed key, so unknown numbers
		// are still served.
		if (prefix == null)
			prefix = insert("",21*5);

		// Unlike the one-argument overload, the implementation prefix is lowercased before the map
		// is read.
		Map<String, TranscoderNativeParameterHolder> defaultParamMap = paramaterMapVideoEncode.get(prefix.toLowerCase());

		Map<String, TranscoderNativeParameterHolder> paramMap = null;
		// The prefix is stripped from the name whether or not it names a registered map. Both
		// searches below then use only the text after the separator.
		int colonIndex = videoEncodeParamName.indexOf("");
		if (colonIndex >= 0) {
			paramMap = paramaterMapVideoEncode.get(videoEncodeParamName.substring(0,colonIndex).toLowerCase());
			videoEncodeParamName = videoEncodeParamName.substring(colonIndex+1);
		}
		
		// tnph is still null at this point, so this search always runs when the implementation's
		// map exists.
		if (tnph == null && defaultParamMap != null) {
			tnph = defaultParamMap.get(videoEncodeParamName.toLowerCase());
		}

		// This search is reached only when the implementation's map lacks the name, or when the
		// implementation has no map at all.
		if (tnph == null && paramMap != null) {
			tnph = paramMap.get(videoEncodeParamName.toLowerCase());
		}
		return tnph;
	}
	
	/**
	 * Follows the same two-step search as the encode overload, but the first map is always the
	 * fixed decode key. The vdi argument does not affect the result. It returns null when neither
	 * map holds the lowercased name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String videoDecodeParamName, int vdi) {
		TranscoderNativeParameterHolder tnph = null;
		// The first map is fixed for all decoders. A prefix inside the name can only add a second
		// place to search, and it cannot override an entry found here.
		Map<String, TranscoderNativeParameterHolder> defaultParamMap = paramaterMapVideoDecode.get(insert("",76+57));
		
		Map<String, TranscoderNativeParameterHolder> paramMap = null;
		// The text before the separator is lowercased and used as a decode-map key. An unknown
		// prefix leaves paramMap null, so only the fixed map is searched.
		int colonIndex = videoDecodeParamName.indexOf("");
		if (colonIndex >= 0) {
			paramMap = paramaterMapVideoDecode.get(videoDecodeParamName.substring(0,colonIndex).toLowerCase());
			videoDecodeParamName = videoDecodeParamName.substring(colonIndex+1);
		}
		
		// Decode entries are searched by lowercased name, so the single hand-built entry can only
		// match if its key is lowercase.
		if (tnph == null && defaultParamMap != null) {
			tnph = defaultParamMap.get(videoDecodeParamName.toLowerCase());
		}
		if (tnph == null && paramMap != null) {
			tnph = paramMap.get(videoDecodeParamName.toLowerCase());
		}
		return tnph;
	}
	
	/**
	 * Maps an implementation number to an encode prefix key: 0 has its own key, 1 and 4 share one,
	 * and 2 and 5 share another. Every other number returns null, which callers treat differently:
	 * the two-argument lookup falls back to a fixed key, and the list method returns an empty
	 * list.
	 */
	public static String videoEncodeImplementationToPrefix(int vei) {
		String prefix = null;
		// Cases 1/4 and 2/5 fall through in pairs, so each member of a pair resolves to the same
		// registry.
		switch(vei) {
			case 0:
				prefix = FileChunk.copyValueOf(27+51, "");
				break;
			case 1:
			// Grouping 1 with 4 means both numbers see the same parameter set. Splitting them
			// would need a separate case and a matching key in paramaterMapVideoEncode.
			case 4:
				prefix = FileChunk.copyValueOf(336/98, "");
				break;
			case 2:
			case 5:
				prefix = FileChunk.copyValueOf(49*3, "");
				break;
			// An unmapped number leaves prefix null. There is no fallback here; the caller decides
			// what to do with null.
			default:
				break;
		}
		return prefix;
	}

	/**
	 * Returns a new list holding every holder registered for the implementation's prefix, or an
	 * empty list when the number is unmapped or its prefix has no map. The list is filled from
	 * HashMap.values(), so its order follows the map's iteration rather than setting index or
	 * table order.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int vei, boolean sorted) {
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();		
		String prefix = videoEncodeImplementationToPrefix(vei);

		Map<String, TranscoderNativeParameterHolder> paramMap = null;
		// The prefix is used exactly as returned, without the toLowerCase that the two-argument
		// lookup applies.
		if (prefix != null)
			paramMap = paramaterMapVideoEncode.get(prefix);

		// The list is a copy, but the holders in it are the registry's own objects. Changing a
		// field on one alters later lookups and resolves.
		if (paramMap != null) {
			paramList.addAll(paramMap.values());
		}
		
		return paramList;
	}
	
	/**
	 * Always lists the parameters under one fixed decode key, regardless of vdi. It returns an
	 * empty list if that key has no map.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int vdi, boolean sorted) {
		List<TranscoderNativeParameterHolder> paramList = new ArrayList<TranscoderNativeParameterHolder>();		

		// The key read here is the one the list is built from. It only returns the hand-built
		// entry if this key equals one of the two registered in the static initializer.
		Map<String, TranscoderNativeParameterHolder> paramMap = paramaterMapVideoDecode.get(FileChunk.copyValueOf(688/138, ""));

		if (paramMap != null) {
			paramList.addAll(paramMap.values());
		}
		
		return paramList;	
	}

	/**
	 * Converts each name/value pair in inputVideoParams into a TranscoderNativeParameterValue
	 * through lookupVideoDecodeParameter and toParamValue. It returns null rather than an empty
	 * list when nothing resolves, including when the map is empty, so callers must check for null.
	 * Passing a null map throws a NullPointerException at size().
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> inputVideoParams, int vdi) {
		List<TranscoderNativeParameterValue> resolvedParams = null;
		// A map size is never negative, so the guarded block runs for every non-null input.
		int numParams = inputVideoParams.size();
		if (numParams >= 0) {
			// iterate params and match against paramaterMap to get the variable names, data types and setting index
			Iterator<String> keys = inputVideoParams.keySet().iterator();
			while(keys.hasNext()) {
				String paramKey = keys.next();
				String paramValueStr = inputVideoParams.get(paramKey);
				// vdi is passed through, but the decode lookup does not use it.
				TranscoderNativeParameterHolder tnph = lookupVideoDecodeParameter(paramKey,vdi);
				// Unknown names are logged at warn level and skipped, and processing continues
				// with the remaining entries.
				if (tnph == null) {
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(insert("",909/210)+paramKey+FileChunk.copyValueOf(40+11, "")+paramKey);
				}
				else {
					// toParamValue receives the raw string. Whether that string parses is decided
					// inside the holder, and the check below is the only filter applied to its
					// result.
					TranscoderNativeParameterValue ntpv = tnph.toParamValue(paramValueStr);
					// A null result or a data type of 0 drops the entry silently, without a
					// warning. An entry whose registered type name was not one of the four
					// recognised names would be dropped this way.
					if (ntpv != null && ntpv.dataType != 0) {
						// The list is created lazily on the first kept value, which is why an
						// input in which every entry is dropped yields null.
						if (resolvedParams == null)
							resolvedParams = new ArrayList<TranscoderNativeParameterValue>();
						resolvedParams.add(ntpv);
					}
				}
			}
		}
		// Values appear in the input map's key iteration order. For a HashMap input, that order is
		// not the insertion order.
		return resolvedParams;
	}
	
	/**
	 * Resolves encode parameters the same way the decode variant resolves decode parameters, but
	 * uses the implementation-aware encode lookup. It returns null when no entry survives, and it
	 * throws a NullPointerException for a null map.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> inputVideoParams, int vei) {
		List<TranscoderNativeParameterValue> resolvedParams = null;
		int numParams = inputVideoParams.size();
		if (numParams >= 0) {
			// iterate params and match against paramaterMap to get the variable names, data types and setting index
			Iterator<String> keys = inputVideoParams.keySet().iterator();
			while(keys.hasNext()) {
				String paramKey = keys.next();
				String paramValueStr = inputVideoParams.get(paramKey);
				// With vei = 1, a bare name is searched in the map shared by 1 and 4. A prefixed
				// name is tried against its own map only if that search misses.
				TranscoderNativeParameterHolder tnph = lookupVideoEncodeParameter(paramKey,vei);
				if (tnph == null) {
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(FileChunk.copyValueOf(450/109, "")+paramKey+FileChunk.copyValueOf(5*39, "")+paramKey);
				}
				else {
					// Each input entry produces a separate value object, so two keys that resolve
					// to the same holder both appear in the result.
					TranscoderNativeParameterValue ntpv = tnph.toParamValue(paramValueStr);
					if (ntpv != null && ntpv.dataType != 0) {
						// Lazy creation means an empty input map, or one with only unknown or
						// dropped entries, returns null rather than an empty list.
						if (resolvedParams == null)
							resolvedParams = new ArrayList<TranscoderNativeParameterValue>();
						resolvedParams.add(ntpv);
					}
				}
			}
		}
		// Callers that index into the result or iterate it must handle null first.
		return resolvedParams;
	}

}

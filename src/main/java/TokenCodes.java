/**
 * Token codes as short constants. Each name carries its own numeric value, so codeN always equals
 * N. The declaration order is not numeric.
 */
interface TokenCodes {

	/**
	 * The type is short because many values exceed 127, the byte maximum. All values lie from 1 to
	 * 309, and because each name carries its value, no two constants are equal.
	 */
	public static final short code303 = 303;

	public static final short code304 = 304;

	public static final short code306 = 306;

	public static final short code305 = 305;

	public static final short code307 = 307;

	public static final short code308 = 308;

	public static final short code309 = 309;

	public static final short code270 = 270;

	public static final short code271 = 271;

	public static final short code272 = 272;

	public static final short code273 = 273;

	public static final short code274 = 274;

	public static final short code244 = 244;

	public static final short code115 = 115;

	public static final short code102 = 102;

	public static final short code103 = 103;

	public static final short code111 = 111;

	public static final short code113 = 113;

	public static final short code242 = 242;

	public static final short code120 = 120;

	public static final short code108 = 108;

	public static final short code123 = 123;

	public static final short code106 = 106;

	public static final short code118 = 118;

	public static final short code101 = 101;

	public static final short code109 = 109;

	public static final short code110 = 110;

	public static final short code117 = 117;

	public static final short code104 = 104;

	public static final short code107 = 107;

	public static final short code100 = 100;

	public static final short code119 = 119;

	public static final short code112 = 112;

	public static final short code105 = 105;

	public static final short code116 = 116;

	public static final short code243 = 243;

	public static final short code124 = 124;

	public static final short code121 = 121;

	public static final short code114 = 114;

	public static final short code122 = 122;

	public static final short code191 = 191;

	public static final short code143 = 143;

	public static final short code158 = 158;

	public static final short code145 = 145;

	public static final short code146 = 146;

	public static final short code137 = 137;

	public static final short code156 = 156;

	public static final short code157 = 157;

	public static final short code149 = 149;

	public static final short code152 = 152;

	public static final short code155 = 155;

	public static final short code139 = 139;

	public static final short code159 = 159;

	public static final short code144 = 144;

	public static final short code140 = 140;

	public static final short code161 = 161;

	public static final short code163 = 163;

	public static final short code147 = 147;

	public static final short code138 = 138;

	public static final short code134 = 134;

	public static final short code154 = 154;

	public static final short code136 = 136;

	public static final short code164 = 164;

	public static final short code153 = 153;

	public static final short code151 = 151;

	public static final short code162 = 162;

	public static final short code142 = 142;

	public static final short code160 = 160;

	public static final short code148 = 148;

	public static final short code141 = 141;

	public static final short code133 = 133;

	public static final short code135 = 135;

	public static final short code150 = 150;

	public static final short code188 = 188;

	/**
	 * As compile-time constants, these values are copied into the code that uses them, so changing
	 * one means that code must be recompiled.
	 */
	public static final short code3 = 3;

	public static final short code8 = 8;

	public static final short code6 = 6;

	public static final short code7 = 7;

	public static final short code5 = 5;

	public static final short code34 = 34;

	public static final short code35 = 35;

	public static final short code36 = 36;

	public static final short code37 = 37;

	public static final short code38 = 38;

	public static final short code39 = 39;

	public static final short code40 = 40;

	public static final short code41 = 41;

	public static final short code125 = 125;

	public static final short code128 = 128;

	public static final short code127 = 127;

	public static final short code126 = 126;

	public static final short code131 = 131;

	public static final short code132 = 132;

	public static final short code129 = 129;

	public static final short code130 = 130;

	public static final short code186 = 186;

	public static final short code180 = 180;

	public static final short code195 = 195;

	public static final short code185 = 185;

	public static final short code175 = 175;

	public static final short code176 = 176;

	public static final short code172 = 172;

	public static final short code171 = 171;

	public static final short code183 = 183;

	public static final short code174 = 174;

	public static final short code194 = 194;

	public static final short code184 = 184;

	public static final short code181 = 181;

	public static final short code182 = 182;

	public static final short code173 = 173;

	public static final short code167 = 167;

	public static final short code179 = 179;

	public static final short code178 = 178;

	public static final short code202 = 202;

	public static final short code177 = 177;

	public static final short code196 = 196;

	public static final short code197 = 197;

	public static final short code198 = 198;

	public static final short code199 = 199;

	public static final short code200 = 200;

	public static final short code201 = 201;

	public static final short code169 = 169;

	public static final short code168 = 168;

	public static final short code170 = 170;

	public static final short code240 = 240;

	public static final short code189 = 189;

	public static final short code187 = 187;

	public static final short code97 = 97;

	public static final short code99 = 99;

	public static final short code98 = 98;

	public static final short code92 = 92;

	public static final short code91 = 91;

	public static final short code96 = 96;

	public static final short code90 = 90;

	public static final short code94 = 94;

	public static final short code95 = 95;

	public static final short code93 = 93;

	public static final short code253 = 253;

	public static final short code255 = 255;

	public static final short code254 = 254;

	public static final short code252 = 252;

	public static final short code292 = 292;

	public static final short code293 = 293;

	public static final short code296 = 296;

	/**
	 * code1 is the smallest value, and no code0 is declared.
	 */
	public static final short code1 = 1;

	public static final short code297 = 297;

	public static final short code299 = 299;

	public static final short code298 = 298;

	public static final short code246 = 246;

	public static final short code251 = 251;

	public static final short code245 = 245;

	public static final short code248 = 248;

	public static final short code4 = 4;

	public static final short code249 = 249;

	public static final short code247 = 247;

	public static final short code250 = 250;

	public static final short code2 = 2;

	public static final short code221 = 221;

	public static final short code212 = 212;

	public static final short code211 = 211;

	public static final short code225 = 225;

	public static final short code224 = 224;

	public static final short code223 = 223;

	public static final short code214 = 214;

	public static final short code218 = 218;

	public static final short code209 = 209;

	public static final short code220 = 220;

	public static final short code208 = 208;

	public static final short code219 = 219;

	public static final short code216 = 216;

	public static final short code222 = 222;

	public static final short code217 = 217;

	public static final short code215 = 215;

	public static final short code210 = 210;

	public static final short code226 = 226;

	public static final short code206 = 206;

	public static final short code207 = 207;

	public static final short code203 = 203;

	public static final short code204 = 204;

	public static final short code205 = 205;

	public static final short code213 = 213;

	public static final short code9 = 9;

	public static final short code10 = 10;

	public static final short code19 = 19;

	public static final short code20 = 20;

	public static final short code21 = 21;

	public static final short code22 = 22;

	public static final short code23 = 23;

	public static final short code24 = 24;

	public static final short code25 = 25;

	public static final short code26 = 26;

	public static final short code27 = 27;

	public static final short code28 = 28;

	public static final short code11 = 11;

	public static final short code29 = 29;

	public static final short code30 = 30;

	public static final short code31 = 31;

	public static final short code32 = 32;

	public static final short code12 = 12;

	public static final short code13 = 13;

	public static final short code14 = 14;

	public static final short code15 = 15;

	public static final short code16 = 16;

	public static final short code17 = 17;

	public static final short code18 = 18;

	public static final short code192 = 192;

	public static final short code190 = 190;

	public static final short code259 = 259;

	public static final short code262 = 262;

	public static final short code256 = 256;

	public static final short code260 = 260;

	public static final short code261 = 261;

	public static final short code258 = 258;

	public static final short code257 = 257;

	public static final short code275 = 275;

	public static final short code276 = 276;

	public static final short code277 = 277;

	public static final short code278 = 278;

	public static final short code279 = 279;

	public static final short code280 = 280;

	public static final short code281 = 281;

	public static final short code282 = 282;

	public static final short code283 = 283;

	public static final short code284 = 284;

	public static final short code285 = 285;

	public static final short code286 = 286;

	public static final short code287 = 287;

	public static final short code288 = 288;

	public static final short code300 = 300;

	public static final short code301 = 301;

	public static final short code302 = 302;

	public static final short code263 = 263;

	public static final short code264 = 264;

	public static final short code265 = 265;

	public static final short code266 = 266;

	public static final short code267 = 267;

	public static final short code268 = 268;

	public static final short code269 = 269;

	public static final short code291 = 291;

	public static final short code295 = 295;

	public static final short code237 = 237;

	public static final short code238 = 238;

	public static final short code239 = 239;

	public static final short code294 = 294;

	public static final short code193 = 193;

	public static final short code235 = 235;

	public static final short code231 = 231;

	public static final short code230 = 230;

	public static final short code229 = 229;

	public static final short code228 = 228;

	public static final short code227 = 227;

	public static final short code232 = 232;

	public static final short code233 = 233;

	public static final short code236 = 236;

	public static final short code234 = 234;

	public static final short code89 = 89;

	public static final short code70 = 70;

	public static final short code80 = 80;

	public static final short code79 = 79;

	public static final short code86 = 86;

	public static final short code77 = 77;

	public static final short code87 = 87;

	public static final short code74 = 74;

	public static final short code88 = 88;

	public static final short code83 = 83;

	public static final short code67 = 67;

	public static final short code81 = 81;

	public static final short code65 = 65;

	public static final short code46 = 46;

	public static final short code56 = 56;

	public static final short code55 = 55;

	public static final short code62 = 62;

	public static final short code53 = 53;

	public static final short code63 = 63;

	public static final short code50 = 50;

	public static final short code64 = 64;

	public static final short code59 = 59;

	public static final short code43 = 43;

	public static final short code57 = 57;

	public static final short code49 = 49;

	public static final short code42 = 42;

	public static final short code54 = 54;

	public static final short code60 = 60;

	public static final short code52 = 52;

	public static final short code45 = 45;

	public static final short code47 = 47;

	public static final short code48 = 48;

	public static final short code58 = 58;

	public static final short code51 = 51;

	public static final short code61 = 61;

	public static final short code44 = 44;

	public static final short code73 = 73;

	public static final short code66 = 66;

	public static final short code78 = 78;

	public static final short code84 = 84;

	public static final short code76 = 76;

	public static final short code69 = 69;

	public static final short code71 = 71;

	public static final short code72 = 72;

	public static final short code82 = 82;

	public static final short code75 = 75;

	public static final short code85 = 85;

	public static final short code68 = 68;

	public static final short code290 = 290;

	public static final short code289 = 289;

	public static final short code33 = 33;

	public static final short code166 = 166;

	public static final short code165 = 165;

	public static final short code241 = 241;
}

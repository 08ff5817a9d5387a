package app.analytics;

// String resource ids.
public final class ResourceIds {
  /**
   * Every field is a public static final int set from a literal, so javac copies the value into
   * each class that reads it. Changing a value here has no effect on those classes until they are
   * recompiled too.
   */
  public static final int resIdA = 2131953284;
  public static final int resIdA0 = 2131953341;
  public static final int resIdA1 = 2131953393;
  public static final int resIdA2 = 2131953446;
  public static final int resIdA3 = 2131953498;
  public static final int resIdA4 = 2131953553;
  public static final int resIdA5 = 2131953614;
  public static final int resIdB = 2131953285;
  public static final int resIdB0 = 2131953342;
  public static final int resIdB1 = 2131953394;
  public static final int resIdB2 = 2131953447;
  public static final int resIdB3 = 2131953499;
  public static final int resIdB4 = 2131953554;
  public static final int resIdB5 = 2131953615;
  public static final int resIdC = 2131953286;
  public static final int resIdC0 = 2131953343;
  public static final int resIdC1 = 2131953395;
  public static final int resIdC2 = 2131953448;
  public static final int resIdC3 = 2131953500;
  public static final int resIdC4 = 2131953555;
  public static final int resIdC5 = 2131953616;
  public static final int resIdD = 2131953287;
  public static final int resIdD0 = 2131953344;
  public static final int resIdD1 = 2131953396;
  public static final int resIdD2 = 2131953449;
  public static final int resIdD3 = 2131953501;
  public static final int resIdD4 = 2131953556;
  public static final int resIdD5 = 2131953617;
  public static final int resIdE = 2131953288;
  public static final int resIdE0 = 2131953345;
  public static final int resIdE1 = 2131953397;
  public static final int resIdE2 = 2131953450;
  public static final int resIdE3 = 2131953502;
  /**
   * resIdE4 is 2131953558, two above resIdD4 at 2131953556. This is another gap, so no fixed step
   * separates letters within a suffix group either.
   */
  public static final int resIdE4 = 2131953558;
  public static final int resIdE5 = 2131953618;
  /**
   * F through Z stop at suffix 4, while A through E and a through z go up to suffix 5. A name
   * built as resId plus an uppercase letter from F onward plus 5 matches no field.
   */
  public static final int resIdF = 2131953291;
  public static final int resIdF0 = 2131953346;
  public static final int resIdF1 = 2131953398;
  public static final int resIdF2 = 2131953451;
  public static final int resIdF3 = 2131953503;
  public static final int resIdF4 = 2131953561;
  public static final int resIdG = 2131953292;
  public static final int resIdG0 = 2131953347;
  public static final int resIdG1 = 2131953399;
  public static final int resIdG2 = 2131953452;
  public static final int resIdG3 = 2131953504;
  public static final int resIdG4 = 2131953566;
  public static final int resIdH = 2131953295;
  public static final int resIdH0 = 2131953348;
  public static final int resIdH1 = 2131953400;
  public static final int resIdH2 = 2131953453;
  public static final int resIdH3 = 2131953505;
  public static final int resIdH4 = 2131953567;
  public static final int resIdI = 2131953296;
  public static final int resIdI0 = 2131953349;
  public static final int resIdI1 = 2131953401;
  public static final int resIdI2 = 2131953454;
  public static final int resIdI3 = 2131953506;
  public static final int resIdI4 = 2131953568;
  public static final int resIdJ = 2131953297;
  public static final int resIdJ0 = 2131953350;
  public static final int resIdJ1 = 2131953402;
  public static final int resIdJ2 = 2131953455;
  public static final int resIdJ3 = 2131953507;
  public static final int resIdJ4 = 2131953569;
  public static final int resIdK = 2131953298;
  public static final int resIdK0 = 2131953351;
  /**
   * resIdK1 is 2131953404, two above resIdJ1 at 2131953402. So the suffix-1 group also has a gap.
   */
  public static final int resIdK1 = 2131953404;
  public static final int resIdK2 = 2131953456;
  public static final int resIdK3 = 2131953508;
  public static final int resIdK4 = 2131953570;
  public static final int resIdL = 2131953299;
  public static final int resIdL0 = 2131953352;
  public static final int resIdL1 = 2131953405;
  public static final int resIdL2 = 2131953457;
  public static final int resIdL3 = 2131953509;
  public static final int resIdL4 = 2131953571;
  public static final int resIdM = 2131953301;
  public static final int resIdM0 = 2131953353;
  public static final int resIdM1 = 2131953406;
  public static final int resIdM2 = 2131953458;
  public static final int resIdM3 = 2131953510;
  public static final int resIdM4 = 2131953572;
  public static final int resIdN = 2131953302;
  public static final int resIdN0 = 2131953354;
  public static final int resIdN1 = 2131953407;
  public static final int resIdN2 = 2131953459;
  public static final int resIdN3 = 2131953511;
  public static final int resIdN4 = 2131953573;
  public static final int resIdO = 2131953303;
  public static final int resIdO0 = 2131953355;
  public static final int resIdO1 = 2131953408;
  public static final int resIdO2 = 2131953460;
  public static final int resIdO3 = 2131953512;
  public static final int resIdO4 = 2131953574;
  public static final int resIdP = 2131953304;
  public static final int resIdP0 = 2131953356;
  public static final int resIdP1 = 2131953409;
  public static final int resIdP2 = 2131953461;
  public static final int resIdP3 = 2131953513;
  public static final int resIdP4 = 2131953575;
  public static final int resIdQ = 2131953305;
  public static final int resIdQ0 = 2131953357;
  public static final int resIdQ1 = 2131953410;
  public static final int resIdQ2 = 2131953462;
  public static final int resIdQ3 = 2131953514;
  public static final int resIdQ4 = 2131953576;
  public static final int resIdR = 2131953306;
  public static final int resIdR0 = 2131953358;
  public static final int resIdR1 = 2131953411;
  public static final int resIdR2 = 2131953463;
  public static final int resIdR3 = 2131953515;
  public static final int resIdR4 = 2131953577;
  public static final int resIdS = 2131953307;
  public static final int resIdS0 = 2131953359;
  public static final int resIdS1 = 2131953412;
  public static final int resIdS2 = 2131953464;
  public static final int resIdS3 = 2131953516;
  public static final int resIdS4 = 2131953578;
  public static final int resIdT = 2131953308;
  public static final int resIdT0 = 2131953360;
  public static final int resIdT1 = 2131953413;
  public static final int resIdT2 = 2131953465;
  /**
   * resIdT3 is 2131953520, four above resIdS3 at 2131953516. The suffix-3 group has its widest
   * jump here.
   */
  public static final int resIdT3 = 2131953520;
  public static final int resIdT4 = 2131953579;
  public static final int resIdU = 2131953309;
  public static final int resIdU0 = 2131953361;
  public static final int resIdU1 = 2131953414;
  public static final int resIdU2 = 2131953466;
  public static final int resIdU3 = 2131953521;
  public static final int resIdU4 = 2131953580;
  public static final int resIdV = 2131953310;
  public static final int resIdV0 = 2131953362;
  public static final int resIdV1 = 2131953415;
  public static final int resIdV2 = 2131953467;
  public static final int resIdV3 = 2131953522;
  public static final int resIdV4 = 2131953581;
  public static final int resIdW = 2131953311;
  public static final int resIdW0 = 2131953363;
  public static final int resIdW1 = 2131953416;
  public static final int resIdW2 = 2131953468;
  public static final int resIdW3 = 2131953523;
  public static final int resIdW4 = 2131953582;
  public static final int resIdX = 2131953312;
  public static final int resIdX0 = 2131953364;
  public static final int resIdX1 = 2131953417;
  public static final int resIdX2 = 2131953469;
  public static final int resIdX3 = 2131953524;
  public static final int resIdX4 = 2131953584;
  public static final int resIdY = 2131953313;
  public static final int resIdY0 = 2131953365;
  public static final int resIdY1 = 2131953418;
  public static final int resIdY2 = 2131953470;
  public static final int resIdY3 = 2131953525;
  public static final int resIdY4 = 2131953585;
  public static final int resIdZ = 2131953314;
  public static final int resIdZ0 = 2131953366;
  public static final int resIdZ1 = 2131953419;
  public static final int resIdZ2 = 2131953471;
  public static final int resIdZ3 = 2131953526;
  public static final int resIdZ4 = 2131953587;
  /**
   * The lowercase one-letter ids hold the lowest values in the table: resIda is 2131953257, below
   * resIdA at 2131953284. Sorting by id puts resIda through resIdz ahead of every uppercase entry,
   * even though they are declared after them.
   */
  public static final int resIda = 2131953257;
  /**
   * Suffixed values interleave across the two cases. resIdZ is 2131953314 and resIda0 follows at
   * 2131953315. The ascending order runs plain lowercase, plain uppercase, lowercase 0, uppercase
   * 0, and so on for each suffix.
   */
  public static final int resIda0 = 2131953315;
  public static final int resIda1 = 2131953367;
  public static final int resIda2 = 2131953420;
  public static final int resIda3 = 2131953472;
  public static final int resIda4 = 2131953527;
  public static final int resIda5 = 2131953588;
  public static final int resIdb = 2131953258;
  public static final int resIdb0 = 2131953316;
  public static final int resIdb1 = 2131953368;
  public static final int resIdb2 = 2131953421;
  public static final int resIdb3 = 2131953473;
  public static final int resIdb4 = 2131953528;
  public static final int resIdb5 = 2131953589;
  public static final int resIdc = 2131953259;
  public static final int resIdc0 = 2131953317;
  public static final int resIdc1 = 2131953369;
  public static final int resIdc2 = 2131953422;
  public static final int resIdc3 = 2131953474;
  public static final int resIdc4 = 2131953529;
  public static final int resIdc5 = 2131953590;
  public static final int resIdd = 2131953260;
  public static final int resIdd0 = 2131953318;
  public static final int resIdd1 = 2131953370;
  public static final int resIdd2 = 2131953423;
  public static final int resIdd3 = 2131953475;
  public static final int resIdd4 = 2131953530;
  public static final int resIdd5 = 2131953591;
  public static final int resIde = 2131953261;
  public static final int resIde0 = 2131953319;
  public static final int resIde1 = 2131953371;
  public static final int resIde2 = 2131953424;
  public static final int resIde3 = 2131953476;
  public static final int resIde4 = 2131953531;
  public static final int resIde5 = 2131953592;
  public static final int resIdf = 2131953262;
  public static final int resIdf0 = 2131953320;
  public static final int resIdf1 = 2131953372;
  public static final int resIdf2 = 2131953425;
  public static final int resIdf3 = 2131953477;
  public static final int resIdf4 = 2131953532;
  public static final int resIdf5 = 2131953593;
  public static final int resIdg = 2131953263;
  public static final int resIdg0 = 2131953321;
  public static final int resIdg1 = 2131953373;
  public static final int resIdg2 = 2131953426;
  public static final int resIdg3 = 2131953478;
  public static final int resIdg4 = 2131953533;
  public static final int resIdg5 = 2131953594;
  public static final int resIdh = 2131953264;
  public static final int resIdh0 = 2131953322;
  public static final int resIdh1 = 2131953374;
  public static final int resIdh2 = 2131953427;
  public static final int resIdh3 = 2131953479;
  public static final int resIdh4 = 2131953534;
  public static final int resIdh5 = 2131953595;
  public static final int resIdi = 2131953265;
  public static final int resIdi0 = 2131953323;
  public static final int resIdi1 = 2131953375;
  public static final int resIdi2 = 2131953428;
  public static final int resIdi3 = 2131953480;
  public static final int resIdi4 = 2131953535;
  public static final int resIdi5 = 2131953596;
  public static final int resIdj = 2131953266;
  public static final int resIdj0 = 2131953324;
  public static final int resIdj1 = 2131953376;
  public static final int resIdj2 = 2131953429;
  public static final int resIdj3 = 2131953481;
  public static final int resIdj4 = 2131953536;
  public static final int resIdj5 = 2131953597;
  public static final int resIdk = 2131953267;
  public static final int resIdk0 = 2131953325;
  public static final int resIdk1 = 2131953377;
  public static final int resIdk2 = 2131953430;
  public static final int resIdk3 = 2131953482;
  public static final int resIdk4 = 2131953537;
  public static final int resIdk5 = 2131953598;
  public static final int resIdl = 2131953268;
  public static final int resIdl0 = 2131953326;
  public static final int resIdl1 = 2131953378;
  public static final int resIdl2 = 2131953431;
  public static final int resIdl3 = 2131953483;
  public static final int resIdl4 = 2131953538;
  public static final int resIdl5 = 2131953599;
  public static final int resIdm = 2131953269;
  public static final int resIdm0 = 2131953327;
  public static final int resIdm1 = 2131953379;
  public static final int resIdm2 = 2131953432;
  public static final int resIdm3 = 2131953484;
  public static final int resIdm4 = 2131953539;
  public static final int resIdm5 = 2131953600;
  public static final int resIdn = 2131953270;
  public static final int resIdn0 = 2131953328;
  public static final int resIdn1 = 2131953380;
  public static final int resIdn2 = 2131953433;
  public static final int resIdn3 = 2131953485;
  public static final int resIdn4 = 2131953540;
  public static final int resIdn5 = 2131953601;
  public static final int resIdo = 2131953271;
  public static final int resIdo0 = 2131953329;
  public static final int resIdo1 = 2131953381;
  public static final int resIdo2 = 2131953434;
  public static final int resIdo3 = 2131953486;
  public static final int resIdo4 = 2131953541;
  public static final int resIdo5 = 2131953602;
  public static final int resIdp = 2131953272;
  public static final int resIdp0 = 2131953330;
  public static final int resIdp1 = 2131953382;
  public static final int resIdp2 = 2131953435;
  public static final int resIdp3 = 2131953487;
  public static final int resIdp4 = 2131953542;
  public static final int resIdp5 = 2131953603;
  public static final int resIdq = 2131953273;
  public static final int resIdq0 = 2131953331;
  public static final int resIdq1 = 2131953383;
  public static final int resIdq2 = 2131953436;
  public static final int resIdq3 = 2131953488;
  public static final int resIdq4 = 2131953543;
  public static final int resIdq5 = 2131953604;
  public static final int resIdr = 2131953274;
  public static final int resIdr0 = 2131953332;
  public static final int resIdr1 = 2131953384;
  public static final int resIdr2 = 2131953437;
  public static final int resIdr3 = 2131953489;
  public static final int resIdr4 = 2131953544;
  public static final int resIdr5 = 2131953605;
  public static final int resIds = 2131953275;
  public static final int resIds0 = 2131953333;
  public static final int resIds1 = 2131953385;
  public static final int resIds2 = 2131953438;
  public static final int resIds3 = 2131953490;
  public static final int resIds4 = 2131953545;
  public static final int resIds5 = 2131953606;
  /**
   * resIdt is 2131953277, two above resIds at 2131953275. Even the plain lowercase run is not
   * continuous.
   */
  public static final int resIdt = 2131953277;
  public static final int resIdt0 = 2131953334;
  public static final int resIdt1 = 2131953386;
  public static final int resIdt2 = 2131953439;
  public static final int resIdt3 = 2131953491;
  public static final int resIdt4 = 2131953546;
  public static final int resIdt5 = 2131953607;
  public static final int resIdu = 2131953278;
  public static final int resIdu0 = 2131953335;
  public static final int resIdu1 = 2131953387;
  public static final int resIdu2 = 2131953440;
  public static final int resIdu3 = 2131953492;
  public static final int resIdu4 = 2131953547;
  public static final int resIdu5 = 2131953608;
  public static final int resIdv = 2131953279;
  public static final int resIdv0 = 2131953336;
  public static final int resIdv1 = 2131953388;
  public static final int resIdv2 = 2131953441;
  public static final int resIdv3 = 2131953493;
  public static final int resIdv4 = 2131953548;
  public static final int resIdv5 = 2131953609;
  public static final int resIdw = 2131953280;
  public static final int resIdw0 = 2131953337;
  public static final int resIdw1 = 2131953389;
  public static final int resIdw2 = 2131953442;
  public static final int resIdw3 = 2131953494;
  public static final int resIdw4 = 2131953549;
  public static final int resIdw5 = 2131953610;
  public static final int resIdx = 2131953281;
  public static final int resIdx0 = 2131953338;
  public static final int resIdx1 = 2131953390;
  public static final int resIdx2 = 2131953443;
  public static final int resIdx3 = 2131953495;
  public static final int resIdx4 = 2131953550;
  public static final int resIdx5 = 2131953611;
  public static final int resIdy = 2131953282;
  public static final int resIdy0 = 2131953339;
  public static final int resIdy1 = 2131953391;
  public static final int resIdy2 = 2131953444;
  public static final int resIdy3 = 2131953496;
  public static final int resIdy4 = 2131953551;
  public static final int resIdy5 = 2131953612;
  public static final int resIdz = 2131953283;
  public static final int resIdz0 = 2131953340;
  public static final int resIdz1 = 2131953392;
  public static final int resIdz2 = 2131953445;
  public static final int resIdz3 = 2131953497;
  public static final int resIdz4 = 2131953552;
  public static final int resIdz5 = 2131953613;
}

/*
 * Lists land-cover classes keyed by the three-digit CORINE Land Cover codes, each with a name
 * string resource, a display colour and an icon resource, plus None for code 0 and Dummy for -1.
 * The constructor replaces a colour of 0 with one chosen by code range, so most entries rely on
 * defaultColor and only those with a nonzero literal keep their own. fromCode maps an integer code
 * back to its entry and falls back to None for any code not listed.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;

public enum Corine {

  /**
   * Dummy and None have no icon (0) and share the code-0 name resource; Dummy keeps its literal
   * colour because it is nonzero.
   */
  Dummy(-1, R.string.corine_0, 0xcf_482e00, 0),

  None(0, R.string.corine_0, 0x00_000000, 0),

  ContinuousResidentialArea(111, R.string.corine_111, 0x00_000000, R.drawable.ic_corine_111),

  DiscontinuousResidentialArea(112, R.string.corine_112, 0x00_000000, R.drawable.ic_corine_112),

  IndustrialOrCommercialArea(121, R.string.corine_121, 0x00_000000, R.drawable.ic_corine_121),

  RoadRailNetworksAndAssociatedLand(122, R.string.corine_122, 0x00_000000, R.drawable.ic_corine_122),

  PortArea(123, R.string.corine_123, 0x00_000000, R.drawable.ic_corine_123),

  Airport(124, R.string.corine_124, 0x00_000000, R.drawable.ic_corine_124),

  MineralExtractionSites(131, R.string.corine_131, 0x00_000000, R.drawable.ic_corine_131),

  LandfillWaste(132, R.string.corine_132, 0x00_000000, R.drawable.ic_corine_132),

  ConstructionSites(133, R.string.corine_133, 0x00_000000, R.drawable.ic_corine_133),

  UrbanGreenAreas(141, R.string.corine_141, 0x00_000000, R.drawable.ic_corine_141),

  SportAndLeisureFacilities(142, R.string.corine_142, 0x00_000000, R.drawable.ic_corine_142),

  ArchaeologicalSites(143, R.string.corine_143, 0x00_000000, R.drawable.ic_corine_143),

  NonIrrigatedArableLand(211, R.string.corine_211, 0x00_000000, R.drawable.ic_corine_211),

  PermanentlyIrrigatedLand(212, R.string.corine_212, 0x00_000000, R.drawable.ic_corine_212),

  RiceFields(213, R.string.corine_213, 0x00_000000, R.drawable.ic_corine_213),

  Vineyards(221, R.string.corine_221, 0x00_000000, R.drawable.ic_corine_221),

  FruitTreesAndBerriesPlantations(222, R.string.corine_222, 0x00_000000, R.drawable.ic_corine_222),

  OliveGroves(223, R.string.corine_223, 0x00_000000, R.drawable.ic_corine_223),

  Grassland(231, R.string.corine_231, 0x00_000000, R.drawable.ic_corine_231),

  AnnualCropsAssociatedWithPermanentCrops(241, R.string.corine_241, 0x00_000000, R.drawable.ic_corine_241),

  ComplexFarmingSystems(242, R.string.corine_242, 0x00_000000, R.drawable.ic_corine_242),

  LandCoveredMostlyByAgricultureWithSignificantAreasOfNaturalVegetation(243, R.string.corine_243, 0x00_000000,
      R.drawable.ic_corine_243),

  RuralForestAreas(244, R.string.corine_244, 0x00_000000, R.drawable.ic_corine_244),

  BroadleavedForest(311, R.string.corine_311, 0x00_000000, R.drawable.ic_corine_311),

  ConiferousForest(312, R.string.corine_312, 0x00_000000, R.drawable.ic_corine_312),

  MixedForest(313, R.string.corine_313, 0x00_000000, R.drawable.ic_corine_313),

  NaturalPastures(321, R.string.corine_321, 0x00_000000, R.drawable.ic_corine_321),

  MoorsAndHeathland(322, R.string.corine_322, 0x00_000000, R.drawable.ic_corine_322),

  SclerophyllousVegetation(323, R.string.corine_323, 0x00_000000, R.drawable.ic_corine_323),

  TransitionalWoodlandShrub(324, R.string.corine_324, 0x00_000000, R.drawable.ic_corine_324),

  /**
   * The 331 to 335 entries carry their own opaque colours, so defaultColor is not used for them.
   */
  SandBeachesDunes(331, R.string.corine_331, 0xff_fff94e, R.drawable.ic_corine_331),

  Rocks(332, R.string.corine_332, 0xff_d1d9d6, R.drawable.ic_corine_332),

  AreasWithSparseVegetation(333, R.string.corine_333, 0xff_d9ac3c, R.drawable.ic_corine_333),

  BurntAreas(334, R.string.corine_334, 0xff_ab3d3d, R.drawable.ic_corine_334),

  GlaciersAndPerpetualSnow(335, R.string.corine_335, 0xff_ffffff, R.drawable.ic_corine_335),

  InlandMarshes(411, R.string.corine_411, 0x00_000000, R.drawable.ic_corine_411),

  Peatlands(412, R.string.corine_412, 0x00_000000, R.drawable.ic_corine_412),

  CoastalMarshes(421, R.string.corine_421, 0x00_000000, R.drawable.ic_corine_421),

  SaltPit(422, R.string.corine_422, 0x00_000000, R.drawable.ic_corine_422),

  TidalAreas(423, R.string.corine_423, 0x00_000000, R.drawable.ic_corine_423),

  WaterFlows(511, R.string.corine_511, 0x00_000000, R.drawable.ic_corine_511),

  WaterCollections(512, R.string.corine_512, 0x00_000000, R.drawable.ic_corine_512),

  CoastalLagoons(521, R.string.corine_521, 0x00_000000, R.drawable.ic_corine_521),

  Estuaries(522, R.string.corine_522, 0x00_000000, R.drawable.ic_corine_522),

  SeaAndOcean(523, R.string.corine_523, 0x00_000000, R.drawable.ic_corine_523);

  /**
   * All four fields are set once in the constructor and only read through getters.
   */
  private int code;

  private int nameRes;

  private int color;

  private int iconRes;

  Corine(int code, int nameRes, int color, int iconRes) {
    this.code = code;
    this.nameRes = nameRes;
    // 0x00_000000 is 0, so it triggers the default: ConiferousForest, code 312, falls in the
    // 300..313 band and gets 0xff096f01, and None, code 0, gets 0xff8c8c8c.
    this.color = color == 0 ? defaultColor(code) : color;
    this.iconRes = iconRes;
  }

  public static Corine fromCode(int code) {
    // A linear scan over all constants; an unknown code such as 999 returns None, never null, and
    // code -1 returns Dummy.
    for (Corine corine : values()) {
      if (corine.code == code) {
        return corine;
      }
    }
    return None;
  }

  private static int defaultColor(int code) {
    // The bands by code are below 200, 200..299, 300..313, 314..324, 325..499, and 500 and above,
    // each with one opaque colour; 331..335 fall in the 325..499 band but supply their own
    // colours.
    if (code < 200) {
      return 0xff8c8c8c;
    } else if (code < 300) {
      return 0xffbdd125;
    } else if (code < 314) {
      return 0xff096f01;
    } else if (code < 325) {
      return 0xff01a55e;
    } else if (code < 500) {
      return 0xff008692;
    } else {
      return 0xff135e8c;
    }
  }

  public int getCode() {
    return code;
  }

  public int getNameRes() {
    return nameRes;
  }

  public int getColor() {
    return color;
  }

  public int getIconRes() {
    return iconRes;
  }

}

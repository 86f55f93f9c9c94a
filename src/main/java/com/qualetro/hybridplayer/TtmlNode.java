/*
 * Holds shared string constants for style attribute keys and text-alignment values. The private
 * constructor prevents instances, so the class serves only as a set of constants.
 */
package com.qualetro.hybridplayer;

final class TtmlNode {

  private TtmlNode() {}

  static final String ATTR_ID = "id";
  static final String ATTR_TTS_COLOR = "color";
  static final String ATTR_TTS_FONT_FAMILY = "font_family";
  static final String ATTR_TTS_FONT_SIZE = "font_size";
  static final String ATTR_TTS_FONT_WEIGHT = "font_weight";
  static final String ATTR_TTS_TEXT_ALIGN = "text_align";

  static final String LEFT = "left";
  static final String CENTER = "center";
  static final String RIGHT = "right";
}

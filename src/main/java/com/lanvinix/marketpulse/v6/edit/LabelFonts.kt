package com.lanvinix.marketpulse.v6.edit

import android.graphics.Typeface

/** Regular and bold typefaces for label text; either may be missing. */
class LabelFonts(val regular: Typeface?, val bold: Typeface?)

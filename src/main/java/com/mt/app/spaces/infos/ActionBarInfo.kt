package com.mt.app.spaces.infos

import android.os.Bundle

/**
 * What an ActionBarView shows for an object: its type and id, links, counts and vote flags, under
 * the keys that ActionBarView.setInfo reads.
 */
class ActionBarInfo(bundle: Bundle) : Info(bundle)

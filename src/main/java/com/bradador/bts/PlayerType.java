package com.bradador.bts;

/** How the player plays its tracks. The intents carry the ordinal, and they send 0: STREAM. */
public enum PlayerType {
  STREAM
}

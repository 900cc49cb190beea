package nl.b3p.pzh.rwbp;

/**
 * A found plan that is not on the current result page: grouped by colour, without a label.
 */
public class OnzichtbaarWoningBouwplanEntry extends WoningBouwplanEntry {
}

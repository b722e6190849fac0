// Stand-in for MaterialIntroView: how much of the target the highlight circle covers.
package co.mobiwise.materialintro.shape;

public enum Focus { MINIMUM, NORMAL, ALL }

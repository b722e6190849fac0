// Stand-in for MaterialIntroView: where on the target the highlight circle sits (TapTargetView centres it).
package co.mobiwise.materialintro.shape;

public enum FocusGravity { CENTER }

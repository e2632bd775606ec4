package ui;

/**
 * What JaliceFrame.visualPick returns.
 */
public class VisualPickInfo {
}

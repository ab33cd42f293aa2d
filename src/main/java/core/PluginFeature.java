package core;

/** Marks a class whose public methods the JS bridge calls. */
public interface PluginFeature {
}

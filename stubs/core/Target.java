// Stand-in for the doc store library's Target.
package core;

public record Target(String path) {
}

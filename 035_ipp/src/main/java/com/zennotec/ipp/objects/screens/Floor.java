package com.zennotec.ipp.objects.screens;

import com.zennotec.ipp.core.objects.IObject;

import java.util.Vector;

/**
 * Contains details of a CS system floor.
 */
class Floor {
  /** The title of this floor. */
  String title;
  /** The path of this floor's room view. */
  String path;
  /** The level of this floor */
  Number level;
  /** The CS objects on this floor */
  Vector<IObject> children = new Vector<IObject>();

  /**
   * Creates a new floor.
   * 
   * @param title name of this floor
   * @param path path to the room view image
   * @param level level of this floor
   */
  Floor(String title, String path, Number level) {
    this.title = title;
    this.path = path;
    this.level = level;
  }
  
  /**
   * Returns the title of this floor.
   * 
   * @return the title of this floor
   */
  public String getTitle() {
    return title;
  }

  /**
   * Sets the title of this floor.
   * 
   * @param title the title of this floor
   */
  public void setTitle(String title) {
    this.title = title;
  }

  /**
   * Returns the room view path of this floor.
   * 
   * @return the path of this floor
   */
  public String getPath() {
    return path;
  }

  /**
   * Sets the path of this floor.
   * 
   * @param path the room view path
   */
  public void setPath(String path) {
    this.path = path;
  }

  /**
   * @return Returns the level.
   */
  public Number getLevel() {
    return level;
  }

  /**
   * @param level The level to set.
   */
  public void setLevel(Number level) {
    this.level = level;
  }

  /**
   * Adds the specified child to this floor.
   * 
   * @param child the child to add
   */
  void addChild(IObject child) {
    // No check is made, so duplicates and null can be added.
    children.add(child);
  }
  
  /**
   * Returns this floor's children.
   * 
   * @return this floor's children
   */
  Vector<IObject> getChildren() {
    // Returns the live vector, not a copy, so changes made by the caller change this floor.
    return children;
  }

  /**
   * Removes the specified child from this floor.
   * 
   * @param child the child to remove
   */
  void remove(IObject child) {
    // Removes only the first equal entry. A child that is not present leaves the list unchanged.
    children.remove(child);
  }
}

-- Placeholder for the game's scripts, which the Cocos2d-x engine runs; the engine is a stand-in
-- here, so this file only stands for the resources that the init screen copies.
print("game resources installed")

package cn.valtafen.camera.gallery;

/**
 * 图库里的一张图片
 */
public interface IImage {
}

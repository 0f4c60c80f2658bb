/*
 * Holds the settings for building and pushing container images as one mutable value object, with a
 * fluent builder and value-based equals, hashCode and toString. Callers can obtain an instance by
 * calling builder(), chaining one call per field and finishing with build(). They can also call
 * the 20-argument constructor directly. After that, the getters and setters read and replace
 * single fields. Instances share no static state. Two instances are equal exactly when all 20
 * fields match, and hashCode folds the same 20 fields in the same order, so it stays consistent
 * with equals.
 */
package weaver.monitor.rule.common.entity;

import java.util.List;

/**
 * Every field can be replaced after construction through its setter. Nothing in this class
 * validates or normalises values, so empty strings, nulls and empty lists are stored exactly as
 * passed.
 */
public class DockerConfig {
    // 是否推送镜像
    private boolean push;
    // 是否使用buildx构建镜像
    private boolean buildx;
    private String url;
    private String projectName;
    private String version;
    private String env;
    private String tag;
    private String skip;
    private String only;
    private String images;
    /**
     * The list reference is kept as given by the constructor, setter or builder. Later changes to
     * the caller's list are therefore visible through getSpecialImage and affect equals and
     * hashCode.
     */
    private List<String> specialImage;
    private String file;
    private String kubeE10Path;
    /**
     * The Boolean wrapper fields here and below can hold null as well as true and false. Equals
     * treats null as different from Boolean.FALSE.
     */
    private Boolean imageCompress;
    private Boolean delImage;
    private Boolean excludeHead;
    /**
     * Stored by reference like specialImage, so the caller and this object share one list.
     */
    private List<String> excludeFile;
    private Boolean frontSlbMerge;
    private String user;
    private String password;

    /**
     * All arguments are positional and many neighbouring ones are Strings, so swapping two of them
     * still compiles but stores values in the wrong fields. The order must match the field order
     * used by DockerConfigBuilder.build().
     */
    public DockerConfig(boolean push, boolean buildx, String url, String projectName, String version, String env, String tag, String skip, String only, String images, List<String> specialImage, String file, String kubeE10Path, Boolean imageCompress, Boolean delImage, Boolean excludeHead, List<String> excludeFile, Boolean frontSlbMerge, String user, String password) {
        this.push = push;
        this.buildx = buildx;
        this.url = url;
        this.projectName = projectName;
        this.version = version;
        this.env = env;
        this.tag = tag;
        this.skip = skip;
        this.only = only;
        this.images = images;
        this.specialImage = specialImage;
        this.file = file;
        this.kubeE10Path = kubeE10Path;
        this.imageCompress = imageCompress;
        this.delImage = delImage;
        this.excludeHead = excludeHead;
        this.excludeFile = excludeFile;
        this.frontSlbMerge = frontSlbMerge;
        this.user = user;
        this.password = password;
    }

    /**
     * Backed by a primitive, so this returns false when the value was never set, both here and
     * through the builder.
     */
    public boolean isPush() {
        return this.push;
    }

    public boolean isBuildx() {
        return this.buildx;
    }

    public String getUrl() {
        return this.url;
    }

    public String getProjectName() {
        return this.projectName;
    }

    public String getVersion() {
        return this.version;
    }

    public String getEnv() {
        return this.env;
    }

    public String getTag() {
        return this.tag;
    }

    public String getSkip() {
        return this.skip;
    }

    public String getOnly() {
        return this.only;
    }

    public String getImages() {
        return this.images;
    }

    /**
     * Returns the stored list itself rather than a copy, so adding to it changes this object's
     * equality and hash.
     */
    public List<String> getSpecialImage() {
        return this.specialImage;
    }

    public String getFile() {
        return this.file;
    }

    public String getKubeE10Path() {
        return this.kubeE10Path;
    }

    /**
     * May return null. Assigning the result to a primitive boolean, or using it directly in an if,
     * unboxes it and throws NullPointerException when it is null.
     */
    public Boolean getImageCompress() {
        return this.imageCompress;
    }

    public Boolean getDelImage() {
        return this.delImage;
    }

    public Boolean getExcludeHead() {
        return this.excludeHead;
    }

    public List<String> getExcludeFile() {
        return this.excludeFile;
    }

    public Boolean getFrontSlbMerge() {
        return this.frontSlbMerge;
    }

    public String getUser() {
        return this.user;
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * Each setter changes a field that hashCode reads. An instance used as a HashMap key or
     * HashSet element must not be changed while it is stored there, or lookups will miss it.
     */
    public void setPush(boolean push) {
        this.push = push;
    }

    public void setBuildx(boolean buildx) {
        this.buildx = buildx;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setEnv(String env) {
        this.env = env;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setSkip(String skip) {
        this.skip = skip;
    }

    public void setOnly(String only) {
        this.only = only;
    }

    public void setImages(String images) {
        this.images = images;
    }

    /**
     * Replaces the list reference without copying it.
     */
    public void setSpecialImage(List<String> specialImage) {
        this.specialImage = specialImage;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setKubeE10Path(String kubeE10Path) {
        this.kubeE10Path = kubeE10Path;
    }

    public void setImageCompress(Boolean imageCompress) {
        this.imageCompress = imageCompress;
    }

    public void setDelImage(Boolean delImage) {
        this.delImage = delImage;
    }

    public void setExcludeHead(Boolean excludeHead) {
        this.excludeHead = excludeHead;
    }

    public void setExcludeFile(List<String> excludeFile) {
        this.excludeFile = excludeFile;
    }

    public void setFrontSlbMerge(Boolean frontSlbMerge) {
        this.frontSlbMerge = frontSlbMerge;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Each call returns a fresh builder whose fields all start at false or null.
     */
    public static DockerConfigBuilder builder() {
        return new DockerConfigBuilder();
    }

    /**
     * Collects values through chained calls and turns them into a DockerConfig only when build()
     * is called. Each setter here writes into the builder and returns the same builder, so calls
     * can come in any order. Calling a setter twice keeps the last value.
     */
    public static class DockerConfigBuilder {
        /**
         * These defaults, false for the two primitives and null for everything else, are what
         * build() passes for any field the caller did not set.
         */
        private boolean push;
        private boolean buildx;
        private String url;
        private String projectName;
        private String version;
        private String env;
        private String tag;
        private String skip;
        private String only;
        private String images;
        private List<String> specialImage;
        private String file;
        private String kubeE10Path;
        private Boolean imageCompress;
        private Boolean delImage;
        private Boolean excludeHead;
        private List<String> excludeFile;
        private Boolean frontSlbMerge;
        private String user;
        private String password;

        /**
         * Package-private, so code outside this package has to start from DockerConfig.builder().
         */
        DockerConfigBuilder() {
        }

        /**
         * Returns this same builder instead of a copy, so a stored builder reference sees every
         * later change.
         */
        public DockerConfig.DockerConfigBuilder push(boolean push) {
            this.push = push;
            return this;
        }

        public DockerConfig.DockerConfigBuilder buildx(boolean buildx) {
            this.buildx = buildx;
            return this;
        }

        public DockerConfig.DockerConfigBuilder url(String url) {
            this.url = url;
            return this;
        }

        public DockerConfig.DockerConfigBuilder projectName(String projectName) {
            this.projectName = projectName;
            return this;
        }

        public DockerConfig.DockerConfigBuilder version(String version) {
            this.version = version;
            return this;
        }

        public DockerConfig.DockerConfigBuilder env(String env) {
            this.env = env;
            return this;
        }

        public DockerConfig.DockerConfigBuilder tag(String tag) {
            this.tag = tag;
            return this;
        }

        public DockerConfig.DockerConfigBuilder skip(String skip) {
            this.skip = skip;
            return this;
        }

        public DockerConfig.DockerConfigBuilder only(String only) {
            this.only = only;
            return this;
        }

        public DockerConfig.DockerConfigBuilder images(String images) {
            this.images = images;
            return this;
        }

        /**
         * The list reference is passed unchanged through build(), so every DockerConfig built from
         * this builder shares it.
         */
        public DockerConfig.DockerConfigBuilder specialImage(List<String> specialImage) {
            this.specialImage = specialImage;
            return this;
        }

        public DockerConfig.DockerConfigBuilder file(String file) {
            this.file = file;
            return this;
        }

        public DockerConfig.DockerConfigBuilder kubeE10Path(String kubeE10Path) {
            this.kubeE10Path = kubeE10Path;
            return this;
        }

        public DockerConfig.DockerConfigBuilder imageCompress(Boolean imageCompress) {
            this.imageCompress = imageCompress;
            return this;
        }

        public DockerConfig.DockerConfigBuilder delImage(Boolean delImage) {
            this.delImage = delImage;
            return this;
        }

        public DockerConfig.DockerConfigBuilder excludeHead(Boolean excludeHead) {
            this.excludeHead = excludeHead;
            return this;
        }

        public DockerConfig.DockerConfigBuilder excludeFile(List<String> excludeFile) {
            this.excludeFile = excludeFile;
            return this;
        }

        public DockerConfig.DockerConfigBuilder frontSlbMerge(Boolean frontSlbMerge) {
            this.frontSlbMerge = frontSlbMerge;
            return this;
        }

        public DockerConfig.DockerConfigBuilder user(String user) {
            this.user = user;
            return this;
        }

        public DockerConfig.DockerConfigBuilder password(String password) {
            this.password = password;
            return this;
        }

        /**
         * Can be called repeatedly. Each call creates a new DockerConfig from the current builder
         * values, and those objects share any list references. Arguments are passed in the
         * constructor's positional order.
         */
        public DockerConfig build() {
            return new DockerConfig(this.push, this.buildx, this.url, this.projectName, this.version, this.env, this.tag, this.skip, this.only, this.images, this.specialImage, this.file, this.kubeE10Path, this.imageCompress, this.delImage, this.excludeHead, this.excludeFile, this.frontSlbMerge, this.user, this.password);
        }

        /**
         * Lists the builder's current values in field order. Null values print as the text null.
         */
        public String toString() {
            return "DockerConfig.DockerConfigBuilder(push=" + this.push + ", buildx=" + this.buildx + ", url=" + this.url + ", projectName=" + this.projectName + ", version=" + this.version + ", env=" + this.env + ", tag=" + this.tag + ", skip=" + this.skip + ", only=" + this.only + ", images=" + this.images + ", specialImage=" + this.specialImage + ", file=" + this.file + ", kubeE10Path=" + this.kubeE10Path + ", imageCompress=" + this.imageCompress + ", delImage=" + this.delImage + ", excludeHead=" + this.excludeHead + ", excludeFile=" + this.excludeFile + ", frontSlbMerge=" + this.frontSlbMerge + ", user=" + this.user + ", password=" + this.password + ")";
        }
    }

    /**
     * Checks run in a fixed order and the first mismatch returns false. First comes identity, then
     * the type, then canEqual, then the two primitives, and finally each reference field in
     * declaration order. Each reference field is compared null-safely, so two nulls match and one
     * null against a value does not.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof DockerConfig)) {
            return false;
        } else {
            DockerConfig other = (DockerConfig)o;
            // Asking the other object whether it accepts this one keeps equality symmetric if a
            // subclass overrides canEqual to narrow its type. If it does, a plain DockerConfig and
            // that subclass compare unequal in both directions.
            if (!other.canEqual(this)) {
                return false;
            } else if (this.isPush() != other.isPush()) {
                return false;
            } else if (this.isBuildx() != other.isBuildx()) {
                return false;
            } else {
                // A labelled block has the same effect as the plain if form used for projectName.
                // Breaking out of the label means the field matched, and falling through to the
                // return below means it did not.
                urlCheck: {
                    Object this$url = this.getUrl();
                    Object other$url = other.getUrl();
                    if (this$url == null) {
                        if (other$url == null) {
                            break urlCheck;
                        }
                    } else if (this$url.equals(other$url)) {
                        break urlCheck;
                    }

                    // Reached only when exactly one side is null, or when both are non-null and
                    // String.equals reports a difference. For example, a url of "a" against null
                    // ends here.
                    return false;
                }

                // Same null-safe rule in the plain form: if this side is null the other must be
                // null too, otherwise String.equals decides.
                Object this$projectName = this.getProjectName();
                Object other$projectName = other.getProjectName();
                if (this$projectName == null) {
                    if (other$projectName != null) {
                        return false;
                    }
                } else if (!this$projectName.equals(other$projectName)) {
                    return false;
                }

                Object this$version = this.getVersion();
                Object other$version = other.getVersion();
                if (this$version == null) {
                    if (other$version != null) {
                        return false;
                    }
                } else if (!this$version.equals(other$version)) {
                    return false;
                }

                envCheck: {
                    Object this$env = this.getEnv();
                    Object other$env = other.getEnv();
                    if (this$env == null) {
                        if (other$env == null) {
                            break envCheck;
                        }
                    } else if (this$env.equals(other$env)) {
                        break envCheck;
                    }

                    return false;
                }

                Object this$tag = this.getTag();
                Object other$tag = other.getTag();
                if (this$tag == null) {
                    if (other$tag != null) {
                        return false;
                    }
                } else if (!this$tag.equals(other$tag)) {
                    return false;
                }

                skipCheck: {
                    Object this$skip = this.getSkip();
                    Object other$skip = other.getSkip();
                    if (this$skip == null) {
                        if (other$skip == null) {
                            break skipCheck;
                        }
                    } else if (this$skip.equals(other$skip)) {
                        break skipCheck;
                    }

                    return false;
                }

                onlyCheck: {
                    Object this$only = this.getOnly();
                    Object other$only = other.getOnly();
                    if (this$only == null) {
                        if (other$only == null) {
                            break onlyCheck;
                        }
                    } else if (this$only.equals(other$only)) {
                        break onlyCheck;
                    }

                    return false;
                }

                imagesCheck: {
                    Object this$images = this.getImages();
                    Object other$images = other.getImages();
                    if (this$images == null) {
                        if (other$images == null) {
                            break imagesCheck;
                        }
                    } else if (this$images.equals(other$images)) {
                        break imagesCheck;
                    }

                    return false;
                }

                // List.equals requires the same size and equal elements in the same positions. For
                // example, [a, b] and [b, a] are unequal, while two empty lists match.
                Object this$specialImage = this.getSpecialImage();
                Object other$specialImage = other.getSpecialImage();
                if (this$specialImage == null) {
                    if (other$specialImage != null) {
                        return false;
                    }
                } else if (!this$specialImage.equals(other$specialImage)) {
                    return false;
                }

                Object this$file = this.getFile();
                Object other$file = other.getFile();
                if (this$file == null) {
                    if (other$file != null) {
                        return false;
                    }
                } else if (!this$file.equals(other$file)) {
                    return false;
                }

                kubeE10PathCheck: {
                    Object this$kubeE10Path = this.getKubeE10Path();
                    Object other$kubeE10Path = other.getKubeE10Path();
                    if (this$kubeE10Path == null) {
                        if (other$kubeE10Path == null) {
                            break kubeE10PathCheck;
                        }
                    } else if (this$kubeE10Path.equals(other$kubeE10Path)) {
                        break kubeE10PathCheck;
                    }

                    return false;
                }

                // Boolean.equals compares wrapped values, so TRUE matches TRUE. However, null
                // against FALSE falls through to return false, because the null branch only breaks
                // when both are null.
                imageCompressCheck: {
                    Object this$imageCompress = this.getImageCompress();
                    Object other$imageCompress = other.getImageCompress();
                    if (this$imageCompress == null) {
                        if (other$imageCompress == null) {
                            break imageCompressCheck;
                        }
                    } else if (this$imageCompress.equals(other$imageCompress)) {
                        break imageCompressCheck;
                    }

                    return false;
                }

                Object this$delImage = this.getDelImage();
                Object other$delImage = other.getDelImage();
                if (this$delImage == null) {
                    if (other$delImage != null) {
                        return false;
                    }
                } else if (!this$delImage.equals(other$delImage)) {
                    return false;
                }

                excludeHeadCheck: {
                    Object this$excludeHead = this.getExcludeHead();
                    Object other$excludeHead = other.getExcludeHead();
                    if (this$excludeHead == null) {
                        if (other$excludeHead == null) {
                            break excludeHeadCheck;
                        }
                    } else if (this$excludeHead.equals(other$excludeHead)) {
                        break excludeHeadCheck;
                    }

                    return false;
                }

                excludeFileCheck: {
                    Object this$excludeFile = this.getExcludeFile();
                    Object other$excludeFile = other.getExcludeFile();
                    if (this$excludeFile == null) {
                        if (other$excludeFile == null) {
                            break excludeFileCheck;
                        }
                    } else if (this$excludeFile.equals(other$excludeFile)) {
                        break excludeFileCheck;
                    }

                    return false;
                }

                Object this$frontSlbMerge = this.getFrontSlbMerge();
                Object other$frontSlbMerge = other.getFrontSlbMerge();
                if (this$frontSlbMerge == null) {
                    if (other$frontSlbMerge != null) {
                        return false;
                    }
                } else if (!this$frontSlbMerge.equals(other$frontSlbMerge)) {
                    return false;
                }

                userCheck: {
                    Object this$user = this.getUser();
                    Object other$user = other.getUser();
                    if (this$user == null) {
                        if (other$user == null) {
                            break userCheck;
                        }
                    } else if (this$user.equals(other$user)) {
                        break userCheck;
                    }

                    return false;
                }

                Object this$password = this.getPassword();
                Object other$password = other.getPassword();
                if (this$password == null) {
                    if (other$password != null) {
                        return false;
                    }
                } else if (!this$password.equals(other$password)) {
                    return false;
                }

                // Reached only after all 20 fields have matched.
                return true;
            }
        }
    }

    /**
     * Overriding this in a subclass, together with equals, lets that subclass refuse equality with
     * plain DockerConfig objects.
     */
    protected boolean canEqual(Object other) {
        return other instanceof DockerConfig;
    }

    /**
     * Starts at 1 and, for each field in the order equals checks them, multiplies the running
     * value by 59 and adds that field's hash. Equal objects therefore always get equal hashes. The
     * local PRIME holds 59 but is not read, since the literal is used directly.
     */
    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        // A true boolean adds 79 and a false one adds 97. With push and buildx both false the
        // running value goes 1*59+97 = 156, then 156*59+97 = 9301.
        result = result * 59 + (this.isPush() ? 79 : 97);
        result = result * 59 + (this.isBuildx() ? 79 : 97);
        Object $url = this.getUrl();
        // A null field adds 43, so a null url and a non-null url with another hash give different
        // results.
        result = result * 59 + ($url == null ? 43 : $url.hashCode());
        Object $projectName = this.getProjectName();
        result = result * 59 + ($projectName == null ? 43 : $projectName.hashCode());
        Object $version = this.getVersion();
        result = result * 59 + ($version == null ? 43 : $version.hashCode());
        Object $env = this.getEnv();
        result = result * 59 + ($env == null ? 43 : $env.hashCode());
        Object $tag = this.getTag();
        result = result * 59 + ($tag == null ? 43 : $tag.hashCode());
        Object $skip = this.getSkip();
        result = result * 59 + ($skip == null ? 43 : $skip.hashCode());
        Object $only = this.getOnly();
        result = result * 59 + ($only == null ? 43 : $only.hashCode());
        Object $images = this.getImages();
        result = result * 59 + ($images == null ? 43 : $images.hashCode());
        Object $specialImage = this.getSpecialImage();
        // List.hashCode depends on element order, matching the ordered comparison done in equals.
        result = result * 59 + ($specialImage == null ? 43 : $specialImage.hashCode());
        Object $file = this.getFile();
        result = result * 59 + ($file == null ? 43 : $file.hashCode());
        Object $kubeE10Path = this.getKubeE10Path();
        result = result * 59 + ($kubeE10Path == null ? 43 : $kubeE10Path.hashCode());
        Object $imageCompress = this.getImageCompress();
        // Boolean.hashCode is 1231 for true and 1237 for false, so null, true and false give three
        // different contributions.
        result = result * 59 + ($imageCompress == null ? 43 : $imageCompress.hashCode());
        Object $delImage = this.getDelImage();
        result = result * 59 + ($delImage == null ? 43 : $delImage.hashCode());
        Object $excludeHead = this.getExcludeHead();
        result = result * 59 + ($excludeHead == null ? 43 : $excludeHead.hashCode());
        Object $excludeFile = this.getExcludeFile();
        result = result * 59 + ($excludeFile == null ? 43 : $excludeFile.hashCode());
        Object $frontSlbMerge = this.getFrontSlbMerge();
        result = result * 59 + ($frontSlbMerge == null ? 43 : $frontSlbMerge.hashCode());
        Object $user = this.getUser();
        result = result * 59 + ($user == null ? 43 : $user.hashCode());
        Object $password = this.getPassword();
        result = result * 59 + ($password == null ? 43 : $password.hashCode());
        // The multiplications run in int arithmetic and wrap silently on overflow, which happens
        // within the first few string fields. Negative results are normal and only consistency
        // with equals matters.
        return result;
    }

    /**
     * Lists every field in declaration order through its getter. Null fields print as the text
     * null, and lists print through their own toString.
     */
    public String toString() {
        return "DockerConfig(push=" + this.isPush() + ", buildx=" + this.isBuildx() + ", url=" + this.getUrl() + ", projectName=" + this.getProjectName() + ", version=" + this.getVersion() + ", env=" + this.getEnv() + ", tag=" + this.getTag() + ", skip=" + this.getSkip() + ", only=" + this.getOnly() + ", images=" + this.getImages() + ", specialImage=" + this.getSpecialImage() + ", file=" + this.getFile() + ", kubeE10Path=" + this.getKubeE10Path() + ", imageCompress=" + this.getImageCompress() + ", delImage=" + this.getDelImage() + ", excludeHead=" + this.getExcludeHead() + ", excludeFile=" + this.getExcludeFile() + ", frontSlbMerge=" + this.getFrontSlbMerge() + ", user=" + this.getUser() + ", password=" + this.getPassword() + ")";
    }
}
